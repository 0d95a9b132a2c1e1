package unnamed;

/**
 * Last parameter of constructors that fill in default arguments; never instantiated, always null.
 */
public final class DefaultArgsMarker {
    private DefaultArgsMarker() {
    }
}
