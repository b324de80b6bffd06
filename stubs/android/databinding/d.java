package android.databinding;

/**
 * Replacement for the Android data-binding runtime (com.android.databinding:library, not served
 * here), under the single-letter name the generated bindings use: the binding component that
 * bindings are built with.
 */
public interface d {
}
