package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's text checks under this project's name. */
public final class StringSearch {
    /** True for an empty text or one of white space only. */
    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
