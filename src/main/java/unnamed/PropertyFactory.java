/*
 * Builds a PropertyEntry by passing all eight arguments, unchanged and in the same order, to its
 * constructor. There are no checks, defaults or caching, so each call returns a new entry.
 */
package unnamed;

import java.util.Map;

public class PropertyFactory {
    public PropertyEntry create(Object receiver, PropertyOwner ownerProperty, int propertyIndex, int propertyContext, Map propertyIdToPropertyPatchIndex, Class<?> expandedUiApplierImpl, Class<?> expectedRecomposerClass, PropertySchema schema) {
        return new PropertyEntry(
                receiver,
                ownerProperty,
                propertyIndex,
                propertyContext,
                propertyIdToPropertyPatchIndex,
                expandedUiApplierImpl,
                expectedRecomposerClass,
                schema
        );
    }
}
