package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lazy initializer for the setter: each invoke() builds a new SetterImpl bound to the given
 * property.
 */
public final class SetterInitializer extends Lambda implements Function0 {

        public final LazySetterProperty property;

        public SetterInitializer(LazySetterProperty lazySetterProperty) {
            super(0);
            property = lazySetterProperty;
        }

        @Override 
        public final LazySetterProperty.SetterImpl invoke() {
            return new LazySetterProperty.SetterImpl(property);
        }
    }
