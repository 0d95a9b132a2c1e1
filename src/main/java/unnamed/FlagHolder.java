/*
 * Keeps one static boolean, false until assigned, which isEnabled returns.
 */
package unnamed;

public abstract class FlagHolder {
    public static boolean enabled;

    public static boolean isEnabled() {
        return enabled;
    }
}
