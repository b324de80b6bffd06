package com.selrelor.airfilter.common.util;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Styling helpers for buttons, titles and text fields.
 */
public class ButtonStyleUtil {

    /** Style flag: the gradient runs from left to right (else top to bottom). */
    public static final int HORIZONTAL = 0x0001;
    /** Style flag: fully rounded ends. */
    public static final int ROUNDED = 0x1000;

    /**
     * A gradient background from startColor to endColor, shaped by the style flags.
     */
    public static void setButtonStyle(Button button, int startColor, int endColor, int style) {
        GradientDrawable drawable = new GradientDrawable(
                (style & HORIZONTAL) != 0 ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{startColor, endColor});
        if ((style & ROUNDED) != 0) {
            // 100dp rounds the ends of any button up to 200dp tall into half circles, since the
            // radius is at least half the height.
            drawable.setCornerRadius(DensityUtils.dp2px(100));
        }
        button.setBackground(drawable);
    }

    /**
     * Pads the top of the content by the status bar's height when the window draws under a
     * translucent status bar, so nothing hides behind it.
     */
    public static void applyStyle(Activity activity, View content) {
        // Before KitKat there is no translucent status bar. Without the flag the content already
        // starts below the bar, and padding it would leave a gap.
        if (content == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                || (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0) {
            return;
        }
        // The bar's height is a platform dimension. When it is not found (id 0), nothing is added.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        // Adds to the current top padding, so calling this twice on one view pads twice.
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop() + height,
                content.getPaddingRight(), content.getPaddingBottom());
    }

    /**
     * Puts the drawable on the side of the text that gravity names (Gravity.LEFT, TOP, RIGHT or
     * BOTTOM).
     */
    public static void applyStyle(TextView textView, int gravity, int drawableRes) {
        // A gravity other than the four sides clears every compound drawable, because 0 means
        // none.
        textView.setCompoundDrawablesWithIntrinsicBounds(
                gravity == Gravity.LEFT ? drawableRes : 0,
                gravity == Gravity.TOP ? drawableRes : 0,
                gravity == Gravity.RIGHT ? drawableRes : 0,
                gravity == Gravity.BOTTOM ? drawableRes : 0);
    }

    /**
     * The text cut to maxLength characters, with "..." when it was longer.
     */
    public static String styledText(String text, int maxLength) {
        // A null text comes back null, and a text of exactly maxLength is kept whole.
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // "abcdef" with maxLength 3 gives "abc...", so the result can be up to three characters
        // longer than maxLength.
        return text.substring(0, maxLength) + "...";
    }

    public static void setCursorDrawable(EditText editText, int drawableRes) {
        // setTextCursorDrawable exists from Android 10 (Q); older versions keep their own cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            editText.setTextCursorDrawable(drawableRes);
        }
    }
}
