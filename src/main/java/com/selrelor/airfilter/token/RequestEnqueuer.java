package com.selrelor.airfilter.token;

import com.selrelor.airfilter.http.callback.ApiCallback;

import okhttp3.Request;

/**
 * @desc: 对外暴露的接口
 */


public interface RequestEnqueuer {

    /**
     * 由 TokenSigner enqueue request
     *
     * @param request  ok3Request
     * @param callback ApiCallback
     */
    void enqueue(Request request, ApiCallback callback);

}
