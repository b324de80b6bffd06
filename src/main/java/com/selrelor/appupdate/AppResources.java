/*
 * Holds fixed integer IDs for the update dialog's style, strings, layout, views and dimensions.
 * UpdateDialog and UpdateManager pass them to Android calls that take resource IDs: the Dialog
 * theme, inflate, findViewById, getString and getDimensionPixelSize. Each nested class is a plain
 * holder of public static final int fields. A value that names no resource of the right kind makes
 * getString and getDimensionPixelSize throw Resources.NotFoundException and makes findViewById
 * return null.
 */
package com.selrelor.appupdate;

/**
 * 更新模块使用的资源ID
 */
public final class AppResources {
    public static final class StyleRes {
        public static final int dialog_translucent;

        static {
            // Fields assigned in a static block are not constant expressions, unlike those with
            // inline initializers such as app_name, so they cannot serve as switch case labels or
            // annotation values; they are set once when the nested class initializes.
            dialog_translucent = 2131362151;
        }
    }

    public static final class StringRes {
        public static final int app_name = 2131230750;
        public static final int app_update_str = 2131230751;
        public static final int cancel;
        public static final int confirm;
        public static final int exit;
        public static final int tip;
        public static final int update;

        static {
            // tip, confirm and cancel are the texts UpdateDialog falls back to for an empty title
            // or button label; exit labels the cancel button of a forced update.
            cancel = 2131230754;
            confirm = 2131230759;
            exit = 2131230772;
            tip = 2131230832;
            update = 2131230835;
        }
    }

    public static final class LayoutRes {
        public static final int dialog_app_update;

        static {
            dialog_app_update = 2130968617;
        }
    }

    public static final class IdRes {
        public static final int action_layout = 2131558544;
        public static final int cancel_button;
        public static final int cancel_layout;
        public static final int confirm_button;
        public static final int confirm_layout;
        public static final int jav_custom_dialog_title;
        public static final int jav_dialog_content;

        static {
            cancel_button = 2131558546;
            cancel_layout = 2131558545;
            confirm_button = 2131558548;
            confirm_layout = 2131558547;
            jav_custom_dialog_title = 2131558542;
            jav_dialog_content = 2131558543;
        }
    }

    public static final class DimenRes {
        public static final int activity_horizontal_margin = 2131296277;
        public static final int activity_vertical_margin = 2131296335;
        public static final int app_update_dialog_height = 2131296336;
        public static final int app_update_dialog_width;
        public static final int dp_1 = 2131296340;
        public static final int dp_10 = 2131296341;
        public static final int dp_11 = 2131296343;
        public static final int dp_12 = 2131296344;
        public static final int dp_13 = 2131296345;
        public static final int dp_2 = 2131296353;
        public static final int dp_3 = 2131296366;
        public static final int dp_4 = 2131296374;
        public static final int dp_5 = 2131296385;
        public static final int dp_6 = 2131296396;
        public static final int dp_7 = 2131296399;
        public static final int dp_8 = 2131296403;
        public static final int dp_9 = 2131296406;

        static {
            // UpdateDialog reads this width through getDimensionPixelSize, which converts it to
            // whole pixels for the screen density before it becomes the window width.
            app_update_dialog_width = 2131296337;
        }
    }
}
