/*
 * Reply to getAllDeviceModels: data holds one DataBean per model entry, with pull_time as an int
 * and every other field a string. This class adds no parsing step of its own.
 */
package com.selrelor.airfilter.airapi.bean.device;

import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.http.bean.BaseRsp;

import java.util.List;

public class GetAllDeviceModelsRsp extends BaseRsp {

    public List<DataBean> data;

    public static class DataBean implements NoProguard {

        public String device_model;

        public String device_name;

        public String product_key;

        public String product_secret;

        public String icon;

        public String cloud_type;

        public String h5_indication;

        public String h5_failed;

        public int pull_time;


    }
}
