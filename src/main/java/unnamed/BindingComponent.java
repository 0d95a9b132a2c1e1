package unnamed;

/** Passed to the binding classes on creation; they need nothing from it. */
public interface BindingComponent {
}
