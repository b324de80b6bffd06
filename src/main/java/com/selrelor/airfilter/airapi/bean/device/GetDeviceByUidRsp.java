/*
 * Reply to getDeviceByUid: one DataBean per device, carrying the jm_did that the per-device calls
 * in AirApi take.
 */
package com.selrelor.airfilter.airapi.bean.device;

import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.http.bean.BaseRsp;

import java.util.List;

public class GetDeviceByUidRsp extends BaseRsp {

    public List<DataBean> data;

    public static class DataBean implements NoProguard {

        public String device_model;

        public String device_name;

        public String jm_did;

        public String device_icon;

        public String device_mac;

        public String device_id;

        public String device_status;

        public String jm_user_id;

        /**
         * A boolean that starts false; nothing in this class sets it.
         */
        public boolean isSelected;
    }
}
