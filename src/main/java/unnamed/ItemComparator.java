/*
 * Contract for deciding whether two list items represent the same item.
 */
package unnamed;

public interface ItemComparator {
  public boolean isSameItem(ListItem left, ListItem right);

}
