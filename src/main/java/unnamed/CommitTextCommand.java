/*
 * An edit command that carries committed text as AnnotatedText plus a new cursor position. equals
 * and hashCode use only the string from getText() and the cursor position, not the AnnotatedText
 * object itself.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class CommitTextCommand implements EditCommand {
    public final AnnotatedText annotatedText;
    public final int cursorPosition;
    public final String getText() {
        return this.annotatedText.getText();
    }
    public CommitTextCommand(AnnotatedText text, int newCursorPosition) {
        this.annotatedText = text;
        this.cursorPosition = newCursorPosition;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(!(obj instanceof CommitTextCommand)) {
            return false;
        }
        CommitTextCommand commitTextCommand = (CommitTextCommand) obj;
        return Intrinsics.areEqual(getText(), commitTextCommand.getText()) && this.cursorPosition == commitTextCommand.cursorPosition;
    }

    @Override
    public int hashCode() {
        // Example: text "a" has hash 97, so with cursorPosition 2 the result is 97 * 31 + 2 =
        // 3009.
        return (getText().hashCode() * 31) + this.cursorPosition;
    }

    @Override
    public String toString() {
        return "CommitTextCommand(text='" + getText() + "', newCursorPosition=" + this.cursorPosition + ')';
    }

    public CommitTextCommand(String text, int newCursorPosition) {
        // Wraps a plain string in a new AnnotatedText, passing null for the other arguments.
        this(new AnnotatedText(text, null, null, 6, null), newCursorPosition);
    }
}
