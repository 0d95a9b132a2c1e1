package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

/**
 * Kotlin's four-argument callback under this project's name: ExpandableAdapter's action on a row
 * (the item, its sub list, the action card and the action image).
 */
public interface OnItemActionListener extends Function4<Object, Object, Object, Object, Unit> {
}
