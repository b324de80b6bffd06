package com.selrelor.airfilter.http.bean;

import com.selrelor.airfilter.NoProguard;

/**
 * Reply to RefreshToken: a new pair of tokens.
 */
public class RefreshTokenRsp extends BaseRsp {

    public DataBean data;

    public static class DataBean implements NoProguard {
        /**
         * The field names match the JSON keys, so they keep their underscores.
         */
        public String access_token;
        public String refresh_token;
    }
}
