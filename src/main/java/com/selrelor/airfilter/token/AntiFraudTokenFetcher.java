/*
 * Asks for a fresh anti-fraud token by POSTing this device's id as a form field to the token
 * endpoint under AirHttpManager.baseUrl. The request goes straight to AirHttpManager.sendRequest
 * instead of through TokenSigner's queue. The reply reaches the caller's callback typed as
 * AntiFraudTokenRsp.
 */
package com.selrelor.airfilter.token;

import android.content.Context;

import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.common.util.DeviceIdUtil;

import okhttp3.FormBody;
import okhttp3.Request;

public class AntiFraudTokenFetcher {

    /**
     * 请求 Token 接口
     */
    public static void requestToken(Context context, ApiCallback<AntiFraudTokenRsp> apiCallback) {
        String baseUrl = AirHttpManager.baseUrl;
        String url = baseUrl + "/userCenter/Iot/AntiFraud/GetToken";
        FormBody body = new FormBody.Builder()
                .add("device_id", DeviceIdUtil.getDeviceId(context))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        AirHttpManager.getInstance().sendRequest(request, apiCallback);
    }

}
