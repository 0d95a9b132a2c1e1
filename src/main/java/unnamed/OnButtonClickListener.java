package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kotlin's one-argument callback (Object) -> Unit under this project's name.
 */
public interface OnButtonClickListener extends Function1<Object, Unit> {
}
