package unnamed;

/**
 * Class or file facade in which properties are declared, given by its JVM class.
 */
public final class DeclarationContainer {
    public final Class<?> jClass;

    public DeclarationContainer(Class<?> jClass) {
        this.jClass = jClass;
    }
}
