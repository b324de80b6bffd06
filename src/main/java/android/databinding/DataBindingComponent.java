package android.databinding;

/**
 * What the data-binding compiler generates into the app beside its bindings: the binding component
 * interface, with no members since the app has no binding adapters.
 */
public interface DataBindingComponent {
}
