/*
 * Reply shared by pushLogin and pushLogout; data is a list of strings.
 */
package com.selrelor.airfilter.airapi.bean.device;

import com.selrelor.airfilter.http.bean.BaseRsp;

import java.util.List;

public class PushRsp extends BaseRsp {

    public List<String> data;
}
