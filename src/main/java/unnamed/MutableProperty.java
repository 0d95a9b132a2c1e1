package unnamed;

/**
 * A property whose value can be set on a receiver, directly or through its Setter.
 */
public interface MutableProperty {
    Setter getSetter();

    void setValue(Object receiver, Object value);

    interface Setter {
        MutableProperty getOwnerProperty();

        Object invoke(Object receiver, Object value);
    }
}
