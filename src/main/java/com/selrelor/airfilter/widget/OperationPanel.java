/*
 * A FrameLayout that inflates a panel layout holding a RecyclerView laid out as a four-column grid
 * and backed by a UIBeanAdapter. The adapter is built over the panel's own items list, so
 * updateData refills that same list in place and then notifies the adapter. Item clicks reach the
 * caller only through setOnItemClickListener, which wraps the caller's listener and drops taps
 * that come within 500 ms of the last accepted one.
 */
package com.selrelor.airfilter.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.selrelor.airfilter.R;
import com.selrelor.airfilter.adapter.UIBeanAdapter;
import com.selrelor.airfilter.airapi.bean.ui.UIBean;
import com.selrelor.airfilter.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class OperationPanel extends FrameLayout {
    private static final String TAG = OperationPanel.class.getSimpleName();
    private RecyclerView recyclerView;
    private List<UIBean> items;
    private UIBeanAdapter adapter;

    private long lastClickTime = 0;
    public OperationPanel(Context context) {
        this(context, null);
    }

    private OperationPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private OperationPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The list must exist before initViews, because the adapter is constructed over this exact
        // instance and later updates change its contents.
        items = new ArrayList<UIBean>();
        initViews();
    }

    private void initViews() {
        // attachToRoot is true, so the layout's views become children of this panel and v is the
        // panel itself; the lookup below searches within it.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_setting_panel, this, true);
        recyclerView = (RecyclerView)v.findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        adapter = new UIBeanAdapter(getContext(), items, R.layout.layout_setting_panel_item);
        recyclerView.setAdapter(adapter);
    }

    public void updateData(List<? extends UIBean> newData) {
        Logger.debug(TAG, "updateData()..." + (newData == null ? 0 : newData.size()));
        if (newData != null) {
            // A null newData leaves the current items untouched, but the adapter is still notified
            // below; an empty list clears the panel.
            items.clear();
            items.addAll(newData);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each call replaces the adapter's listener. lastClickTime belongs to the panel, so the 500 ms
     * window spans all items: tapping a second item 300 ms after the first is ignored.
     */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        if (adapter != null) {
            adapter.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 忽略500毫秒内的重复点击
                    if (System.currentTimeMillis() - lastClickTime >= 500) {
                        lastClickTime = System.currentTimeMillis();
                        if (listener != null) {
                            listener.onItemClick(parent, view, position, id);
                        }
                    }
                }
            });
        }
    }
}
