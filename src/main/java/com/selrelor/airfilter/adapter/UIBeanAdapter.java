/*
 * Shows a list of UIBean items, inflating every row from one layout resource given to the
 * constructor. Each row's label shows the item name. The icon is loaded from a URL picked by the
 * item's state, and a local mipmap found by name plus a state suffix is shown if the load fails. A
 * click always calls the overridable onItemClicked hook, then the listener unless the item is
 * disabled.
 */
package com.selrelor.airfilter.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bumptech.glide.Glide;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.airapi.bean.ui.UIBean;
import com.selrelor.airfilter.util.log.Logger;

import java.util.List;

public class UIBeanAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<UIBean> items;
    private int layoutResId;
    private String packageName;

    private AdapterView.OnItemClickListener itemClickListener;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same layout.
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ImageTextHolder) holder, position);
    }

    public UIBeanAdapter(Context ctx, List<UIBean> list, int layoutResID) {
        this.items = list;
        this.context = ctx;
        this.layoutResId = layoutResID;
        packageName = this.context.getPackageName();
        resources = this.context.getResources();
    }

    private Resources resources;

    public ImageTextHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        ImageTextHolder holder = new ImageTextHolder(view);
        return holder;
    }

    public void bindHolder(final ImageTextHolder holder, int position) {
        final UIBean item = items.get(position);
        // Refreshed on each bind, so the click handler uses the holder's current position after
        // recycling.
        holder.position = position;
        if (holder.label != null) {
            holder.label.setText(item.name);
        }
        if (holder.icon != null) {
            String bgUrl;
            String close;
            String bgUrl2;
            //计算UI.
            if (item.isDisabled) {
                bgUrl2 = "_disable";
                close = item.disable;
            } else if (item.isSelected) {
                bgUrl2 = "_on";
                close = item.checked;
            } else {
                bgUrl2 = "";
                close = item.unchecked;
            }
            // getIdentifier returns 0 when no such resource exists, so ic_empty_node is used
            // instead.
            int resID = resources.getIdentifier(item.localPicIdentifier + bgUrl2, "mipmap", packageName);
            if (resID <= 0) {
                resID = R.mipmap.ic_empty_node;
            }
            bgUrl = close;
            Logger.debug("dev", "onBindViewHolder()...local:" + item.localPicIdentifier + bgUrl2 + " pic_url:" + close);

            // The local resource is only the error image, shown when the URL load fails.
            Glide.with(context).load(bgUrl).error(resID).into(holder.icon);

        }
        // The listener is reset on every bind, so it captures the item now shown in this holder.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(v, item, holder.position);
                if (itemClickListener != null && !item.isDisabled) {
                    // No AdapterView is passed and the id is always 0; only the view and position
                    // carry meaning.
                    itemClickListener.onItemClick(null, v, holder.position, 0);
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return (items == null) ? 0 : items.size();
    }

    /**
     * Empty hook run on every click, disabled items included, before the listener.
     */
    public void onItemClicked(View view, Object object, int position) {

    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


}
