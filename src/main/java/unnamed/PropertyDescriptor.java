package unnamed;

/**
 * Describes a declared property by its name and the JVM signature of its getter.
 */
public final class PropertyDescriptor {
    public final String name;
    public final String signature;

    public PropertyDescriptor(String name, String signature) {
        this.name = name;
        this.signature = signature;
    }
}
