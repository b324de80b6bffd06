package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Replacement for the Android data-binding runtime's base binding (not served here), under the
 * single-letter names the generated bindings call: a(...) maps the views of a layout into the
 * bindings array, a(View) marks the binding's root (nothing here reads it back), e() asks for a
 * rebind, which runs b() (execute the bindings) on the main thread while c() (pending bindings)
 * says there is work.
 */
public abstract class k {

    /** The layouts a binding includes; the bindings here include none. */
    public static class b {
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected final d bindingComponent;
    private boolean rebindRequested;

    private final Runnable rebind = new Runnable() {
        @Override
        public void run() {
            synchronized (k.this) {
                rebindRequested = false;
            }
            if (c()) {
                b();
            }
        }
    };

    protected k(d bindingComponent, View root, int localFieldCount) {
        this.bindingComponent = bindingComponent;
    }

    protected void a(View root) {
    }

    /**
     * The root at index 0, then each view whose id viewsWithIds maps, at its index.
     */
    protected static Object[] a(d bindingComponent, View root, int numBindings, b includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        bindings[0] = root;
        mapViews(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapViews(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        if (viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index > 0 && bindings[index] == null) {
                bindings[index] = view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapViews(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    protected void e() {
        synchronized (this) {
            if (rebindRequested) {
                return;
            }
            rebindRequested = true;
        }
        MAIN.post(rebind);
    }

    public abstract boolean c();

    protected abstract void b();
}
