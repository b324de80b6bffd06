/*
 * Reports every scroll position change of a ScrollView to one optional listener, after the base
 * class has handled the change.
 */
package com.selrelor.airfilter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservedScrollView extends ScrollView {

    private OnScrollListener scrollListener;

    public ObservedScrollView(Context context) {
        super(context);
    }

    public ObservedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Receives the new and old offsets in pixels; while no listener is set, scrolls are
            // only handled by the base class.
            scrollListener.onScroll(l, t, oldl, oldt);
        }
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface OnScrollListener {

        void onScroll(int l, int t, int oldl, int oldtO);
    }
}
