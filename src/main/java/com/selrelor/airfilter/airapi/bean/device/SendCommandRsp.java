/*
 * Reply to sendCommand; data.command_id is a list of id strings, held under a nested DataBean.
 */
package com.selrelor.airfilter.airapi.bean.device;

import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.http.bean.BaseRsp;

import java.util.List;

public class SendCommandRsp extends BaseRsp {

    public DataBean data;

    public static class DataBean implements NoProguard{
        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
        public List<String> command_id;
    }
}
