/*
 * Reply to getCommandResult: one DataBean per result, where command_id is an int although
 * SendCommandRsp returns command ids as strings.
 */
package com.selrelor.airfilter.airapi.bean.device;

import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.http.bean.BaseRsp;

import java.util.List;

public class GetCommandResultRsp extends BaseRsp {

    public List<DataBean> data;

    public static class DataBean implements NoProguard {

        public String symbol;

        public String value;

        public String run_status;

        public int command_id;
    }
}
