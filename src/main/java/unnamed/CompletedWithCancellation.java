/*
 * Pairs a computed result with a Function1 callback that accepts an Object. Equal pairs hash alike
 * because hashCode follows the same two fields that equals compares.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Value holder. equals compares both fields with Intrinsics.areEqual, and hashCode combines them as
 * result hash times 31 plus the onCancellation hash.
 */
public final class CompletedWithCancellation {
    public final Object result;
    public final Function1<Object, Unit> onCancellation;

    public CompletedWithCancellation(Object result, Function1<Object, Unit> onCancellation) {
        this.result = result;
        this.onCancellation = onCancellation;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof CompletedWithCancellation)) {
            return false;
        }
        CompletedWithCancellation completedWithCancellation = (CompletedWithCancellation) other;
        // Intrinsics.areEqual treats two nulls as equal, so two instances holding null results and
        // the same callback compare equal.
        return Intrinsics.areEqual(this.result, completedWithCancellation.result) && Intrinsics.areEqual(this.onCancellation, completedWithCancellation.onCancellation);
    }

    @Override
    public int hashCode() {
        Object obj = this.result;
        // A null result contributes 0, but onCancellation is dereferenced directly, so it must be
        // non-null here. Example: with a null result the hash is 0 * 31 +
        // onCancellation.hashCode(), which is just the callback's hash.
        return ((obj == null ? 0 : obj.hashCode()) * 31) + this.onCancellation.hashCode();
    }

    @Override
    public String toString() {
        return "CompletedWithCancellation(result=" + this.result + ", onCancellation=" + this.onCancellation + ')';
    }
}
