package unnamed;

import java.lang.reflect.Method;
import kotlin.Unit;

/**
 * A property declared in a container, found by name; its Setter writes it through set<Name>.
 */
public abstract class PropertyImpl {
    public final DeclarationContainer container;
    public final String name;
    public final String signature;
    public final Object boundReceiver;

    public PropertyImpl(DeclarationContainer container, String name, String signature, Object boundReceiver) {
        this.container = container;
        this.name = name;
        this.signature = signature;
        this.boundReceiver = boundReceiver;
    }

    public PropertyImpl(DeclarationContainer container, PropertyDescriptor descriptor) {
        this(container, descriptor.name, descriptor.signature, null);
    }

    public abstract static class Setter {
        public abstract PropertyImpl getProperty();

        /**
         * Takes (receiver, value), or only (value) when the property has a bound receiver, and
         * calls the container's public one-argument set<Name> method with them.
         */
        public Object call(Object... args) {
            PropertyImpl property = getProperty();
            Object receiver = property.boundReceiver != null ? property.boundReceiver : args[0];
            String setterName = "set" + Character.toUpperCase(property.name.charAt(0)) + property.name.substring(1);
            try {
                for (Method method : property.container.jClass.getMethods()) {
                    if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                        method.invoke(receiver, args[args.length - 1]);
                        return Unit.INSTANCE;
                    }
                }
                throw new NoSuchMethodException(property.container.jClass.getName() + "." + setterName);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot set property " + property.name, e);
            }
        }
    }
}
