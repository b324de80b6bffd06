/*
 * Server reply to a device-parameter update check; beyond the BaseRsp fields, data holds only a
 * needUpdate flag.
 */
package com.selrelor.airfilter.airapi.bean.device;

import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.http.bean.BaseRsp;

public class UpdateDeviceParamRsp extends BaseRsp {

    public DataBean data;

    public static class DataBean implements NoProguard {

        public boolean needUpdate;
    }
}
