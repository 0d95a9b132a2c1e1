package unnamed;

/**
 * The module that constants are resolved in, with its built-in types.
 */
public interface TargetModule {
    BuiltInTypes getBuiltIns();
}
