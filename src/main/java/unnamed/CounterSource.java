package unnamed;

/**
 * Source that a Counter is created for.
 */
public interface CounterSource {
}
