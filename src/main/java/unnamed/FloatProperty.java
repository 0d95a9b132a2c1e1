/*
 * Abstract named accessor that reads and writes a float on a given object, with subclasses
 * defining how.
 */
package unnamed;

public abstract class FloatProperty {
    public final String name;

    public FloatProperty(String name) {
        this.name = name;
    }

    public abstract float getValue(Object object);

    public abstract void setValue(Object object, float value);
}
