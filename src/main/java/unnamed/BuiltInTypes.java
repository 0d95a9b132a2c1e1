package unnamed;

/**
 * The built-in types of a TargetModule.
 */
public interface BuiltInTypes {
    ResolvedType getFloatType();
}
