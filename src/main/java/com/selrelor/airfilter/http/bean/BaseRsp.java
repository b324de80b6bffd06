package com.selrelor.airfilter.http.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.selrelor.airfilter.NoProguard;

/**
 * Fields every API reply shares: code ("0" is success), message, action ("toast" asks the app to
 * show the message) and extra.time, the server's clock in seconds.
 */
public class BaseRsp implements NoProguard {

    /**
     * A string, so success is the text "0", not the number.
     */
    public String code;
    public String message;
    public String action;
    public Extra extra;

    /**
     * Called with the raw reply once it is parsed; replies that reshape their data override it.
     */
    public void onParse(String result) {
    }

    /**
     * True when the HTTP layer already showed this reply's message as a toast.
     */
    @JSONField(serialize = false)
    public boolean toastHasShown() {
        // Derived rather than stored; serialize = false keeps it out of the JSON.
        return TextUtils.equals(action, "toast") && !TextUtils.isEmpty(message);
    }

    public static class Extra implements NoProguard {
        /**
         * Seconds; multiply by 1000 to compare with Java's millisecond clock.
         */
        public long time;
    }
}
