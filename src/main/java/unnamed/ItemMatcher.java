/*
 * Abstract matcher: matches tests an item, and getItems returns a Continuation array for that
 * item.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public abstract class ItemMatcher {
    public abstract boolean matches(Object item);

    public abstract Continuation[] getItems(Object item);
}
