/*
 * Update information in the app's own form, built either by parsing or from an AppUpdateConfigRsp,
 * whose isForceUpdate value becomes updateType.
 */
package com.selrelor.airfilter.airapi.bean.app;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.selrelor.airfilter.http.bean.BaseRsp;

public class AppUpdateRsp extends BaseRsp {

    public AppUpdateRsp() {

    }

    public AppUpdateRsp(AppUpdateConfigRsp data) {
        // A null config leaves every field null, so hasValidUpdate then returns false.
        if (data != null) {
            this.updateTitle = data.updateTitle;
            this.updateContent = data.updateContent;
            this.updateUrl = data.updateUrl;
            this.updateToken = data.updateToken;
            this.updateType = data.isForceUpdate;
        }
    }

    public String updateTitle;

    public String updateContent;

    public String updateUrl;

    public String updateToken;

    /**
     * Stored in updateType but named isForceUpdate in JSON, matching AppUpdateConfigRsp.
     */
    @JSONField(name = "isForceUpdate")
    public String updateType;

    /**
     * 是否强制更新
     */
    @JSONField(deserialize = false, serialize = false)
    public boolean isForceUpdate() {
        // Only "2" means forced; "1" is a valid update that is not forced.
        return "2".equalsIgnoreCase(updateType);
    }

    private boolean isValidUpdateType() {
        return "1".equalsIgnoreCase(updateType) || "2".equalsIgnoreCase(updateType);
    }

    /**
     * app有可用更新
     */
    @JSONField(deserialize = false, serialize = false)
    public boolean hasValidUpdate() {
        return isValidUpdateType() && !TextUtils.isEmpty(updateUrl) && !TextUtils.isEmpty(updateToken);
    }

    /**
     * Starts at -1; nothing in this class sets it.
     */
    public long mDownloadId = -1;
}
