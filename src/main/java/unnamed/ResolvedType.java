package unnamed;

/**
 * A type as resolved in a TargetModule.
 */
public interface ResolvedType {
}
