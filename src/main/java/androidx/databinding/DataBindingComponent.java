package androidx.databinding;

/**
 * The component interface the data-binding compiler writes; this app declares no binding
 * adapters that need one, so it has no members.
 */
public interface DataBindingComponent {
}
