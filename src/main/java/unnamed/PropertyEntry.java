/*
 * Bundles the values passed to PropertyFactory.create in a single holder. Each field is set once
 * in the constructor and keeps exactly the reference or number it was given.
 */
package unnamed;

import java.util.Map;

/**
 * Value holder for the arguments PropertyFactory.create receives, kept unchanged.
 */
public final class PropertyEntry {
    public final Object receiver;
    public final PropertyOwner ownerProperty;
    public final int propertyIndex;
    public final int propertyContext;
    /**
     * A raw Map stored by reference, so changes the caller makes to it after construction show
     * through this field.
     */
    public final Map propertyIdToPropertyPatchIndex;
    public final Class<?> expandedUiApplierImpl;
    public final Class<?> expectedRecomposerClass;
    public final PropertySchema schema;

    /**
     * No argument is checked, so nulls and any int values are kept as given.
     */
    public PropertyEntry(Object receiver, PropertyOwner ownerProperty, int propertyIndex, int propertyContext, Map propertyIdToPropertyPatchIndex, Class<?> expandedUiApplierImpl, Class<?> expectedRecomposerClass, PropertySchema schema) {
        this.receiver = receiver;
        this.ownerProperty = ownerProperty;
        this.propertyIndex = propertyIndex;
        this.propertyContext = propertyContext;
        this.propertyIdToPropertyPatchIndex = propertyIdToPropertyPatchIndex;
        this.expandedUiApplierImpl = expandedUiApplierImpl;
        this.expectedRecomposerClass = expectedRecomposerClass;
        this.schema = schema;
    }
}
