/*
 * Login reply: data carries an access token, a refresh token and an extra object with a single
 * integer, time, all beside the BaseRsp fields.
 */
package com.selrelor.airfilter.airapi.bean.user;

import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.http.bean.BaseRsp;

public class LoginRsp extends BaseRsp {

    public DataBean data;

    public static class DataBean implements NoProguard {
        public String access_token;
        public String refresh_token;
        public ExtraBean extra;

        public static class ExtraBean implements NoProguard {
            public int time;
        }
    }
}
