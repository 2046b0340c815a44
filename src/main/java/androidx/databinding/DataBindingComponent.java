package androidx.databinding;

/**
 * The app has no binding adapters of its own, so its component declares nothing.
 */
public interface DataBindingComponent {
}
