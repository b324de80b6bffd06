/*
 * Binds the message center screen: a LinearLayout root holding a TitleBar, a FrameLayout empty
 * page and a RecyclerView, exposed as public final fields. sViewsWithIds gives each child id a
 * slot, and mapBindings fills a four-slot array whose slot 0 is the root. There are no variables,
 * so the dirty flag only tracks whether executeBindings has run since the last invalidateAll.
 */
package com.selrelor.airfilter.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selrelor.airfilter.R;
import com.selrelor.airfilter.widget.TitleBar;

public class MessageCenterActivityBinding extends ViewDataBinding {


    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final FrameLayout emptyPage;
    public final RecyclerView recyclerView;
    public final TitleBar titleBar;
    private long mDirtyFlags = -1;
    private final LinearLayout rootView;

    static {
        sIncludes = null;
        // Slots 1 to 3 go to the children by resource id; slot 0 is kept for the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title_bar, 1);
        sViewsWithIds.put(R.id.empty_page, 2);
        sViewsWithIds.put(R.id.recycler_view, 3);
    }

    public MessageCenterActivityBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The count 4 covers slots 0 to 3; indexing bindings[3] below needs it.
        Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        // Each cast assumes the layout's view types; a differently typed view at that id would
        // throw ClassCastException.
        this.emptyPage = (FrameLayout) bindings[2];
        this.rootView = (LinearLayout) bindings[0];
        this.rootView.setTag(null);
        this.recyclerView = (RecyclerView) bindings[3];
        this.titleBar = (TitleBar) bindings[1];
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
            // Clears the flag without touching any view, so hasPendingBindings turns false.
            long j = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    public static MessageCenterActivityBinding inflate(View view, DataBindingComponent bindingComponent) {
        // A view not tagged for this layout throws instead.
        if ("layout/activity_message_center_0".equals(view.getTag())) {
            return new MessageCenterActivityBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
