/*
 * Server reply whose data object holds two strings, from and type, next to the inherited BaseRsp
 * fields.
 */
package com.selrelor.airfilter.airapi.bean.user;

import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.http.bean.BaseRsp;

public class GetSMSIdentifyCodeRsp extends BaseRsp {

    public DataBean data;

    public static class DataBean implements NoProguard {

        public String from;
        public String type;
    }
}
