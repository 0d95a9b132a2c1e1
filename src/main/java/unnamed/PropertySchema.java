package unnamed;

/**
 * Schema that the properties of a PropertyEntry follow.
 */
public interface PropertySchema {
}
