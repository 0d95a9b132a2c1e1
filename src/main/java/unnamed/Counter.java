/*
 * Holds a public mutable int count starting at zero; the constructor uses nothing from its
 * argument.
 */
package unnamed;

public final class Counter {

    public int count;

    public Counter(CounterSource source) {
    }
}
