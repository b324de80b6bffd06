/*
 * Bottom list dialog that shows UIBean rows through UIBeanAdapter with a row layout the caller
 * passes in, and can show a fixed-height header above the list. Callers pass either ready beans or
 * plain strings, and each string is wrapped in one bean; a null list becomes an empty one. The
 * click listener can be set before or after show: it is stored and given to the adapter when
 * initViews builds it, or forwarded at once if the adapter already exists.
 */
package com.selrelor.airfilter.dialog;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.selrelor.airfilter.R;
import com.selrelor.airfilter.adapter.UIBeanAdapter;
import com.selrelor.airfilter.airapi.bean.ui.UIBean;
import com.selrelor.airfilter.common.util.DensityUtils;
import com.selrelor.airfilter.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ListDialog extends BaseDialog {

    protected int layoutRes;
    protected RecyclerView recyclerView;
    protected UIBeanAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    protected List<UIBean> items;

    public ListDialog(Context context, int itemLayout, List<UIBean> items) {
        this(context, itemLayout, items, null, 0);
    }

    public ListDialog(Context context, int itemLayout, List<UIBean> items, View header, int height) {
        super(context);
        layoutRes = itemLayout;
        headerView = header;
        headerHeight = height;
        // The caller's list is used by reference, so changes to its beans, such as isSelected
        // flags, stay shared with the caller.
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
    }

    public ListDialog(Context context, int itemLayout, String[] items) {
        this(context, itemLayout, items, null, 0);
    }

    public ListDialog(Context context, int itemLayout, String[] items, View header, int height) {
        super(context);
        layoutRes = itemLayout;
        headerView = header;
        headerHeight = height;
        this.items = new ArrayList<>();
        if (items != null) {
            for (String item: items) {
                UIBean bean = new UIBean(item);
                this.items.add(bean);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_simple_recycleview;
    }
    private View headerView;
    private int headerHeight;

    @Override
    public void initViews(View view) {
        // The header appears only when there is both a view and a positive height; the shorter
        // constructors pass null and 0, so they show none.
        if (headerView != null && headerHeight > 0) {
            view.findViewById(R.id.layout_header).setVisibility(View.VISIBLE);
            FrameLayout headerContainer = (FrameLayout) view.findViewById(R.id.head_container);
            // Clearing first leaves this one header as the container's only child.
            headerContainer.removeAllViews();
            // The header is laid out at full screen width and the given pixel height.
            headerContainer.addView(headerView, DensityUtils.getScreenWidth(), headerHeight);
        }
        recyclerView = (RecyclerView)view.findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        adapter = new UIBeanAdapter(context, items, layoutRes);

        Logger.info("tester", "--------------");
        adapter.setItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        // A null adapter means the views are not built yet; initViews applies the stored listener.
        if (adapter != null) adapter.setItemClickListener(itemClickListener);
    }
}
