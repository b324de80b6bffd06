/*
 * Carries one signature result (token, tid, timestamp and sign); setRequestParams writes the last
 * three into the given parameter map.
 */
package com.selrelor.airfilter.token;

import com.selrelor.airfilter.NoProguard;

import java.util.Map;

public final class SignBean implements NoProguard {

    public Map<String, String> requestParams;

    private String token;

    public String antifraudSign;

    public String antifraudTs;

    public String antifraudTid;

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * The map is kept by reference and changed in place, so the three fields must be set first or
     * null values are written.
     */
    public void setRequestParams(Map<String, String> requestParams) {
        this.requestParams = requestParams;

        this.requestParams.put("antifraud_sign", antifraudSign);
        this.requestParams.put("antifraud_ts", antifraudTs);
        this.requestParams.put("antifraud_tid", antifraudTid);
    }

}
