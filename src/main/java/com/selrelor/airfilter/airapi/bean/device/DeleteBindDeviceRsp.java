/*
 * Reply to deleteBindDevice; data is a list with no declared element type.
 */
package com.selrelor.airfilter.airapi.bean.device;

import com.selrelor.airfilter.http.bean.BaseRsp;

import java.util.List;

public class DeleteBindDeviceRsp extends BaseRsp {

    public List<?> data;
}
