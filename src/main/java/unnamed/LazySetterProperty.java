/*
 * Adds a setter to a read-only property base; the setter is built on first use and then reused.
 * Both constructors create a Lazy in PUBLICATION mode whose initializer, SetterInitializer, makes
 * a SetterImpl bound to this property. setValue goes through getSetter().call. A SetterImpl
 * invoked with a receiver and a value calls back into its owner's setValue and returns Unit.
 */
package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class LazySetterProperty extends ReadOnlyPropertyImpl implements MutableProperty {
    public final Lazy lazySetter;

    public static final class SetterImpl extends PropertyImpl.Setter implements MutableProperty.Setter {
        public final LazySetterProperty property;

        public SetterImpl(LazySetterProperty lazySetterProperty) {
            super();
            Intrinsics.checkNotNullParameter(lazySetterProperty, "property");
            this.property = lazySetterProperty;
        }

        @Override
        public PropertyImpl getProperty() {
            return getOwnerProperty();
        }

        @Override
        public LazySetterProperty getOwnerProperty() {
            return this.property;
        }

        /**
         * Routes the write to the owning property's setValue.
         */
        public void callSet(Object receiver, Object value) {
            getOwnerProperty().setValue(receiver, value);
        }

        @Override
        public Object invoke(Object receiver, Object value) {
            callSet(receiver, value);
            return Unit.INSTANCE;
        }
    }

    public LazySetterProperty(DeclarationContainer container, String name, String signature, Object receiver) {
        super(container, name, signature, receiver);
        Intrinsics.checkNotNullParameter(container, "container");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(signature, "signature");
        // In PUBLICATION mode several threads may run the initializer at the same time, but only
        // the first finished SetterImpl is kept and returned from then on.
        this.lazySetter = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new SetterInitializer(this));
    }

    @Override
    public SetterImpl getSetter() {
        // The cast holds because SetterInitializer returns a SetterImpl.
        return (SetterImpl) this.lazySetter.getValue();
    }

    @Override
    public void setValue(Object receiver, Object value) {
        getSetter().call(receiver, value);
    }

    public LazySetterProperty(DeclarationContainer container, PropertyDescriptor descriptor) {
        super(container, descriptor);
        Intrinsics.checkNotNullParameter(container, "container");
        Intrinsics.checkNotNullParameter(descriptor, "descriptor");
        // Same lazy setup as the other constructor, so the setter behaves the same whichever
        // constructor built the property.
        this.lazySetter = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, new SetterInitializer(this));
    }
}
