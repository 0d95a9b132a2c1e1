/*
 * Base for a serializable KCallable that stores a receiver, an owner class, a name, a signature
 * and a top-level flag. It hands calls, parameters, return type and annotations to a reflected
 * callable, which the subclass supplies through computeReflected. getReflected caches that
 * callable in a transient field, so it is not serialized and is recomputed on first use after
 * deserialization. getComputed guards every delegated call: if computeReflected returned this
 * object, it throws KotlinReflectionNotSupportedError.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import kotlin.jvm.KotlinReflectionNotSupportedError;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KCallable;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KType;

public abstract class SerializedProperty implements KCallable, Serializable {
    public static final Object UNINITIALIZED = Holder.getInstance();
    public final boolean isTopLevel;
    public final String name;
    public final Class owner;
    public transient KCallable reflected;
    public final Object receiver;
    public final String signature;

    public static class Holder implements Serializable {
        public static final Holder INSTANCE = new Holder();

        public static Holder getInstance() {
            return INSTANCE;
        }
    }

    public SerializedProperty(Object receiver, Class owner, String name, String signature, boolean isTopLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = isTopLevel;
    }

    public abstract KCallable computeReflected();

    @Override
    public Object call(Object... objArr) {
        return getComputed().call(objArr);
    }

    @Override
    public Object callBy(Map map) {
        return getComputed().callBy(map);
    }

    public KCallable getReflected() {
        // Null means the callable has not been computed yet, or that serialization dropped it.
        KCallable kCallable = this.reflected;
        if (kCallable != null) {
            return kCallable;
        }
        KCallable kCallableComputeReflected = computeReflected();
        this.reflected = kCallableComputeReflected;
        return kCallableComputeReflected;
    }

    public Object getBoundReceiver() {
        return this.receiver;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public KDeclarationContainer getOwner() {
        Class cls = this.owner;
        if (cls == null) {
            return null;
        }
        // A top-level owner maps to a Kotlin package and any other owner maps to a Kotlin class.
        return this.isTopLevel ? Reflection.getOrCreateKotlinPackage(cls) : Reflection.getOrCreateKotlinClass(cls);
    }

    @Override
    public List getParameters() {
        return getComputed().getParameters();
    }

    @Override
    public KType getReturnType() {
        return getComputed().getReturnType();
    }

    public String getSignature() {
        return this.signature;
    }

    public KCallable getComputed() {
        KCallable reflected = getReflected();
        // If computeReflected returned this object, each delegated call would loop back into
        // itself, so that case is reported as unsupported instead.
        if (reflected != this) {
            return reflected;
        }
        throw new KotlinReflectionNotSupportedError();
    }

    @Override
    public List getAnnotations() {
        return getComputed().getAnnotations();
    }
}
