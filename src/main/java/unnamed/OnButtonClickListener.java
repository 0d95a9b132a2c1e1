package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kotlin's one-argument callback (Object) -> Unit under this project's name.
 */
public interface OnButtonClickListener extends Function1<Object, Unit> {
    /** The same call under the name the VPN's order channel uses. */
    default void onOrder(Object action) { invoke(action); }
}
