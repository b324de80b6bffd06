package com.selrelor.airfilter.common.util;

import android.util.DisplayMetrics;

import com.selrelor.airfilter.common.AppContext;

/**
 * Converts dp to pixels and reports the screen size, from the application's display metrics.
 */
public class DensityUtils {

    private static DisplayMetrics metrics() {
        // Needs AppContext initialized first, else getContext() is null and this throws.
        return AppContext.getContext().getResources().getDisplayMetrics();
    }

    public static int dp2px(float dp) {
        // The 0.5 rounds to the nearest pixel: 10dp at density 2.75 is 27.5, which gives 28.
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int screenHeight() {
        return metrics().heightPixels;
    }
}
