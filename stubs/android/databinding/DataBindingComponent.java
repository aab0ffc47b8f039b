// Stand-in for the data-binding runtime's android.databinding.DataBindingComponent (only the members the app calls).
package android.databinding;

/** Holds the binding adapters of a binding; the app's layouts use none. */
public interface DataBindingComponent {
}
