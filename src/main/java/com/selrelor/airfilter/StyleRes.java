package com.selrelor.airfilter;

/**
 * The resource ids the settings screens and the halo ring read, under the names they use: R's
 * ids and R's styleable.
 */
public final class StyleRes {

    public static final class WidgetId {
        public static final int titlebar = R.id.titlebar;
        public static final int tvPushSwitch = R.id.tvPushSwitch;
        public static final int llIssue = R.id.llIssue;
        public static final int llFeedback = R.id.llFeedback;
        public static final int llAboutUs = R.id.llAboutUs;
        public static final int btnExit = R.id.btnExit;
    }

    public static final class Styleable {
        public static final int[] HaloProgressBar = R.styleable.HaloProgressBar;
    }
}
