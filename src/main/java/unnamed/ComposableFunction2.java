package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Kotlin's two-argument callback (Object, Object) -> Unit under this project's name: ExpandableAdapter
 * hands it each row's sub list and that row's items, for the caller to set the sub list's adapter.
 */
public interface ComposableFunction2 extends Function2<Object, Object, Unit> {
}
