package unnamed;

/**
 * A constant value whose type is resolved against the module it is used in.
 */
public abstract class TypedConstant {
    public final Object value;

    public TypedConstant(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public abstract ResolvedType getType(TargetModule module);
}
