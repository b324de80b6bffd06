/*
 * Inflates a fixed layout as this frame's own children, so placing the panel in a layout shows
 * that content with no further setup; every constructor ends in the three-argument one.
 */
package com.selrelor.airfilter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.selrelor.airfilter.R;

public class SettingEmptyPanel extends FrameLayout {

    public SettingEmptyPanel(Context context) {
        this(context, null);
    }

    public SettingEmptyPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingEmptyPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_setting_empty, this, true);
    }
}
