/*
 * Server reply that carries a list of strings as data beside the BaseRsp fields.
 */
package com.selrelor.airfilter.airapi.bean.user;

import com.selrelor.airfilter.http.bean.BaseRsp;

import java.util.List;

public class GetPhotoIdentifyCodeRsp extends BaseRsp {
    public List<String> data;
}
