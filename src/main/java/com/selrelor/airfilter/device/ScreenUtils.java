/*
 * Decides whether the device counts as a tablet from its physical screen diagonal. Pixels divided
 * by dots per inch on each axis give inches, these are combined by Pythagoras, and a result of 6
 * inches or more returns true.
 */
package com.selrelor.airfilter.device;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {
    public static boolean isTablet(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        float screenWidth = display.getWidth();
        float screenHeight = display.getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Example: 1080x1920 pixels at 480 dpi on both axes gives 2.25 and 4 inches. The diagonal
        // is about 4.59, so the result is false.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);// 屏幕尺寸
        if (screenInches >= 6.0) {// 大于6尺寸则为Pad
            return true;
        }
        return false;
    }
}
