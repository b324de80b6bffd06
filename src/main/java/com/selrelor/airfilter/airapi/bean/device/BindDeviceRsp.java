/*
 * Bind reply; data.jm_did is the device id that the other AirApi device calls take.
 */
package com.selrelor.airfilter.airapi.bean.device;

import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.http.bean.BaseRsp;

public class BindDeviceRsp extends BaseRsp {

    public DataBean data;

    public static class DataBean implements NoProguard{

        public String jm_did;
    }
}
