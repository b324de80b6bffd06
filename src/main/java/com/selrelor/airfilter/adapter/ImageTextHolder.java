/*
 * View holder for an icon-and-text row, finding its views by the ids pic and text. The adapter
 * stores the bound position on it.
 */
package com.selrelor.airfilter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelor.airfilter.R;

public class ImageTextHolder extends RecyclerView.ViewHolder{

    public View rootView;

    public ImageView icon;
    public TextView label;

    /**
     * Written by UIBeanAdapter on each bind, so a click handler reads the latest position of a
     * recycled holder.
     */
    public int position;

    public ImageTextHolder(View view) {
        super(view);
        rootView = view;
        icon = (ImageView) view.findViewById(R.id.pic);
        label = (TextView) view.findViewById(R.id.text);

    }
}
