package unnamed;

/**
 * Owner of the properties a PropertyEntry refers to.
 */
public interface PropertyOwner {
}
