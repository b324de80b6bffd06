package com.selrelor.appupdate.bean;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * An available update as the update module stores it (JSON under update_rsp): its texts, where
 * to get it, its token, whether it is forced, and the DownloadManager id of its download (-1 for
 * none yet).
 */
public class AppUpdateConfigRsp {

    public String updateTitle;

    public String updateContent;

    public String updateUrl;

    public String updateToken;

    /** "1" for a forced update, "2" for an optional one; anything else is no update. */
    public String isForceUpdate;

    /**
     * Kept with the stored reply, so the download can be found again on a later start.
     */
    public long mDownloadId = -1;

    public String getUpdateTitle() {
        return updateTitle;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public String getUpdateToken() {
        return updateToken;
    }

    /**
     * serialize = false keeps these derived values out of the stored JSON.
     */
    @JSONField(serialize = false)
    public boolean isForceUpdate() {
        return "1".equals(isForceUpdate);
    }

    @JSONField(serialize = false)
    public boolean hasValidUpdate() {
        // A flag of "1" or "2" is not enough on its own: without both a URL and a token, there is
        // no update to offer.
        return ("1".equals(isForceUpdate) || "2".equals(isForceUpdate))
                && !TextUtils.isEmpty(updateUrl) && !TextUtils.isEmpty(updateToken);
    }
}
