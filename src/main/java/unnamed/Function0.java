package unnamed;

/**
 * Kotlin's Function0 with its body written as create(); invoke() returns what create() builds.
 */
public interface Function0<R> extends kotlin.jvm.functions.Function0<R> {
    R create();

    @Override
    default R invoke() {
        return create();
    }
}
