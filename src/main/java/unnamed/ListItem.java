package unnamed;

/**
 * An entry of a list, compared by an ItemComparator.
 */
public interface ListItem {
}
