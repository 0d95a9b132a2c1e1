/*
 * Holds a text that must be non-null with its span and paragraph style lists, built by a
 * constructor whose defaults mask chooses which lists are taken as given.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Text with span and paragraph styles; bits 2 and 4 of defaults replace those lists by empty ones.
 */
public final class AnnotatedText {
    public final String text;
    public final List<Object> spanStyles;
    public final List<Object> paragraphStyles;

    public AnnotatedText(String text, List<Object> spanStyles, List<Object> paragraphStyles, int defaults, DefaultConstructorMarker marker) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        // With defaults 6 both bits are set and both lists are empty; with 2 only spanStyles is,
        // and the passed paragraphStyles stays, even when null.
        this.spanStyles = (defaults & 2) != 0 ? Collections.emptyList() : spanStyles;
        this.paragraphStyles = (defaults & 4) != 0 ? Collections.emptyList() : paragraphStyles;
    }

    public String getText() {
        return text;
    }
}
