/*
 * Reply to getDeviceShowParametersByDid: device name, status, an int pull_time, and two plain
 * lists of entries holding symbol, show_name, value and update_time. Unlike in DeviceNodeRsp, show
 * parameters arrive as a list rather than one object per name, and nothing here reshapes them.
 */
package com.selrelor.airfilter.airapi.bean.device;

import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.http.bean.BaseRsp;

import java.util.List;

public class GetDeviceShowParametersByDidRsp extends BaseRsp {

    public DataBean data;

    public static class DataBean implements NoProguard {

        public int pull_time;

        public String device_name;

        public String device_status;

        public List<OperationParamtersBean> operationParamters;

        public List<ShowParamtersBean> showParamters;

        public static class ShowParamtersBean implements NoProguard {

            public String symbol;

            public String show_name;

            public String value;

            public String update_time;
        }

        public static class OperationParamtersBean implements NoProguard {

            public String symbol;

            public String show_name;

            public String value;

            public String update_time;

        }
    }
}
