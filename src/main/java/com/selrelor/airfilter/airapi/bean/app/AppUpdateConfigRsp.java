/*
 * Update configuration parsed as a BaseRsp; it can judge whether an update is usable and can
 * convert itself into the appupdate library's AppUpdateConfigRsp through an inner Wrapper.
 */
package com.selrelor.airfilter.airapi.bean.app;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.http.bean.BaseRsp;

public class AppUpdateConfigRsp extends BaseRsp {

    public String updateTitle;

    public String updateContent;

    public String updateUrl;

    public String updateToken;

    public String isForceUpdate;

    @JSONField(serialize = false)
    private boolean isValidUpdateType() {
        // Only "1" and "2" count; a null isForceUpdate makes both comparisons false.
        return "1".equalsIgnoreCase(isForceUpdate) || "2".equalsIgnoreCase(isForceUpdate);
    }

    /**
     * app有可用更新
     */
    @JSONField(serialize = false)
    public boolean hasValidUpdate() {
        // All three conditions must hold: isForceUpdate "2" with a URL but an empty token gives
        // false.
        return isValidUpdateType() && !TextUtils.isEmpty(updateUrl) && !TextUtils.isEmpty(updateToken);
    }

    @JSONField(serialize = false)
    public com.selrelor.appupdate.bean.AppUpdateConfigRsp getWrapper() {
        return new Wrapper();
    }

    /**
     * A non-static inner class: it copies the five fields of its outer object once, at
     * construction, so later changes are not seen.
     */
    public class Wrapper extends com.selrelor.appupdate.bean.AppUpdateConfigRsp implements NoProguard {

        public Wrapper() {
            this.updateTitle = AppUpdateConfigRsp.this.updateTitle;
            this.updateContent = AppUpdateConfigRsp.this.updateContent;
            this.updateUrl = AppUpdateConfigRsp.this.updateUrl;
            this.updateToken = AppUpdateConfigRsp.this.updateToken;
            this.isForceUpdate = AppUpdateConfigRsp.this.isForceUpdate;
        }
    }
}
