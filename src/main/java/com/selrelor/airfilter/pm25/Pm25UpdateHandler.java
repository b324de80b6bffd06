package com.selrelor.airfilter.pm25;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelor.airfilter.airapi.bean.device.DeviceNodeRsp.DataBean.ShowParamtersBean.Status_AirQuality_PM2_5.ListBean;

import java.util.List;

/**
 * Draws the PM2.5 gauge: the reading on its text, in the colour of the air-quality level it falls
 * in, with the ring tinted the same. -1 is the off state: the off view shows instead of the
 * reading.
 */
public class Pm25UpdateHandler {

    private final TextView valueText;
    private final View offView;
    private final ImageView ring;

    public Pm25UpdateHandler(Context context, TextView valueText, View offView, ImageView ring) {
        this.valueText = valueText;
        this.offView = offView;
        this.ring = ring;
    }

    /**
     * Each level's key is the lowest reading it covers; the reading takes the highest level whose
     * key it reaches.
     */
    public void update(int value, List<ListBean> levels) {
        if (value < 0) {
            // INVISIBLE rather than GONE, so the text keeps its space in the layout.
            valueText.setVisibility(View.INVISIBLE);
            offView.setVisibility(View.VISIBLE);
            // In the off state the ring goes back to its own colour.
            ring.clearColorFilter();
            return;
        }
        offView.setVisibility(View.GONE);
        valueText.setVisibility(View.VISIBLE);
        valueText.setText(String.valueOf(value));
        ListBean level = levelOf(value, levels);
        // When no level matches, the text and ring keep their previous colour.
        if (level != null) {
            // Forces full alpha: a colour given as 0x00E400 becomes 0xFF00E400, which is opaque.
            int color = level.color_value | 0xFF000000;
            valueText.setTextColor(color);
            ring.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private static ListBean levelOf(int value, List<ListBean> levels) {
        ListBean found = null;
        int foundFrom = Integer.MIN_VALUE;
        if (levels != null) {
            for (ListBean level : levels) {
                try {
                    int from = Integer.parseInt(level.key);
                    // With >=, the later of two levels with equal keys wins. Keys 0, 35 and 75
                    // with a reading of 50 give the 35 level.
                    if (value >= from && from >= foundFrom) {
                        found = level;
                        foundFrom = from;
                    }
                } catch (NumberFormatException e) {
                    // a level without a numeric bound can't be placed
                }
            }
        }
        return found;
    }
}
