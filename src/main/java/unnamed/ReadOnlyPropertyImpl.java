package unnamed;

/**
 * Property that takes one receiver; LazySetterProperty adds the setter that makes it mutable.
 */
public abstract class ReadOnlyPropertyImpl extends PropertyImpl {
    public ReadOnlyPropertyImpl(DeclarationContainer container, String name, String signature, Object receiver) {
        super(container, name, signature, receiver);
    }

    public ReadOnlyPropertyImpl(DeclarationContainer container, PropertyDescriptor descriptor) {
        super(container, descriptor);
    }
}
