/*
 * Binds the share-message list item layout: a LinearLayout root with no variables and no child
 * views looked up by id. The constructor maps the root, clears its layout tag and calls
 * invalidateAll, which sets the dirty flag and requests a rebind. executeBindings just zeroes the
 * flag, because nothing is bound.
 */
package com.selrelor.airfilter.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

public class ItemMessageShareBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * -1 makes hasPendingBindings true until the first executeBindings.
     */
    private long mDirtyFlags = -1;
    private final LinearLayout rootView;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public ItemMessageShareBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.rootView = (LinearLayout) bindings[0];
        // After mapping, the root's layout tag is cleared.
        this.rootView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any nonzero flag, including the initial -1, counts as pending.
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            long j = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    public static ItemMessageShareBinding inflate(View view, DataBindingComponent bindingComponent) {
        // The tag must equal the layout name with the suffix _0; otherwise a RuntimeException
        // reports the tag that was found.
        if ("layout/item_message_share_0".equals(view.getTag())) {
            return new ItemMessageShareBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
