// Stand-in: the data-binding runtime that holds this interface is served by no registry.
package androidx.databinding;

/** Passed to the binding classes on creation; they need nothing from it. */
public interface DataBindingComponent {
}
