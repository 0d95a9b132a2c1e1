package unnamed;

import java.util.function.Supplier;

/**
 * Factory for Suppliers: ofInstance returns one that always supplies the given instance.
 */
public final class Suppliers {
    public static <T> Supplier<T> ofInstance(T instance) {
        return () -> instance;
    }
}
