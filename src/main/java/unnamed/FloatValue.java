/*
 * Float constant typed as the module's built-in float type; getType throws if the module or that
 * type is null.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class FloatValue extends TypedConstant {
    public FloatValue(float value) {
        super(value);
    }

    @Override
    public ResolvedType getType(TargetModule module) {
        Intrinsics.checkNotNullParameter(module, "module");
        ResolvedType floatType = module.getBuiltIns().getFloatType();
        Intrinsics.checkNotNullExpressionValue(floatType, "module.builtIns.floatType");
        return floatType;
    }

    @Override
    public String toString() {
        // The stored value is read back through Number, so it must hold one; for example, 2f
        // renders as 2.0.toFloat().
        return ((Number) getValue()).floatValue() + ".toFloat()";
    }
}
