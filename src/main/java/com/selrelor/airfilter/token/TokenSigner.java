/*
 * A single shared signer: enqueue holds each request until a valid anti-fraud token exists, then
 * adds a signature, timestamp and token id as form fields and hands the request to AirHttpManager.
 * The token comes from AntiFraudTokenFetcher and is decrypted with the server-supplied device id.
 * It is saved as a serialized preference, and the server clock offset is kept separately in
 * SettingManager. loadState restores both at construction, so a still-valid token lets requests go
 * out without a fetch.
 */
package com.selrelor.airfilter.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selrelor.airfilter.common.AppContext;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.storage.SettingManager;
import com.selrelor.airfilter.common.util.KeyboardUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * @desc: 签名机Token
 */
public final class TokenSigner extends BaseTokenSigner implements RequestEnqueuer {

    private static final String TAG = TokenSigner.class.getSimpleName();

    /**
     * Created on the first call with that call's context; contexts passed in later calls are
     * ignored.
     */
    private static TokenSigner instance;

    private SharedPreferences prefs;

    private AntiFraudTokenRsp.DataBean.TokenBean tokenBean;

    /**
     * Decrypted token used as the signing key; it stays empty until loadState or a fetch fills it.
     */
    private static String encryptedToken = "";

    private static String tokenId = "";

    public static TokenSigner getInstance(Context context) {
        if (instance == null) {
            instance = new TokenSigner(context);
        }

        return instance;
    }

    private TokenSigner(Context context) {
        super(context);
    }

    @Override
    void initPrefs() {
        prefs = context.getSharedPreferences("sp_selrelor_sign", Context.MODE_PRIVATE);
    }

    /**
     * Local time minus server time, in seconds, as saved by saveState; subtracting it from local
     * time estimates the server's time.
     */
    private static long lastSyncTime;

    @Override
    protected boolean isTokenExpired() {
        SettingManager preferences = new SettingManager(context);
        // The offset is reread from settings on every check, replacing the value held in memory.
        lastSyncTime = preferences.getLong("key_server_token_time", 0L);

        // Token 是否过期
        long currentTime = System.currentTimeMillis() / 1000;

        // interval holds the estimated server time: local 4700 with offset 10 gives 4690.
        long interval = currentTime - lastSyncTime;

        // A missing token, an id of 0 or an empty token also counts as expired. Otherwise the
        // token expires one hour before expire_time: with expire_time 5000, any estimate above
        // 1400 is expired.
        return tokenBean == null
                || tokenBean.tk_id == 0
                || TextUtils.isEmpty(tokenBean.token)
                || interval > tokenBean.expire_time - 3600;
    }

    @Override
    public void fetchToken() {
        // Set before the call so that onTokenReady does not start a second fetch while this one is
        // running.
        refreshing = true;
        AntiFraudTokenFetcher.requestToken(AppContext.getContext(), new ApiCallback<AntiFraudTokenRsp>() {
            @Override
            public void onFailure(Call call, Exception e) {
                handler.sendEmptyMessage(17);
            }

            @Override
            public void onSuccess(Call call, AntiFraudTokenRsp response) {
                // A reply without a token goes down the same retry path as a network failure.
                if (response.data == null || response.data.token == null) {
                    handler.sendEmptyMessage(17);
                    return;
                }
                tokenBean = response.data.token;
                encryptedToken = DesDecryptor.desDecrypt(tokenBean.token, tokenBean.anti_device_id);
                tokenId = String.valueOf(tokenBean.tk_id);
                handler.sendEmptyMessage(16);
            }
        });
    }

    @Override
    public void enqueue(Request request, ApiCallback callback) {
        pendingRequests.add(request);
        pendingCallbacks.add(callback);
        // Every enqueue either sends all queued requests at once or starts a fetch; while
        // refreshing, requests wait for the fetched token.
        onTokenReady();
    }

    @Override
    String getEncryptedToken() {
        return TokenSigner.encryptedToken;
    }

    @Override
    String getTokenId() {
        return tokenId;
    }

    @Override
    protected void onTokenReady() {
        // An expired token starts at most one fetch, and queued requests wait until message 16
        // calls this again with the new token.
        if (isTokenExpired()) {
            if (!refreshing) {
                fetchToken();
            }
        } else {
            flushPending();
        }
    }

    /**
     * Merges the query parameters of the URL (after common params are appended) with any form
     * fields; a form field overrides a query parameter of the same name.
     */
    private Map<String, String> buildSignParams(Request request) {
        if (request == null) {
            return new HashMap<>();
        }

        final String url = request.url().toString();
        // 通用请求参数需要参与antifraud sign算法
        String finalUrl = AirHttpManager.getInstance().appendCommonParams(url);
        Map<String, String> params = KeyboardUtils.parseQueryParams(finalUrl);

        Map<String, String> formFields = new HashMap<>();
        RequestBody requestBody = request.body();
        if (requestBody instanceof FormBody) {
            FormBody body = (FormBody) requestBody;

            for (int i = 0; i < body.size(); ++i) {
                formFields.put(body.name(i), body.value(i));
            }
        }


        params.putAll(formFields);
        return params;
    }

    @Override
    protected void flushPending() {
        for (int i = 0; i < pendingRequests.size(); i++) {
            Request request = pendingRequests.get(i);
            long currentTime = System.currentTimeMillis() / 1000;
            // Server-adjusted time: with offset 10 and local time 1100, ts is 1090, and the same
            // value is sent as antifraud_ts.
            long ts = currentTime - lastSyncTime;
            Map<String, String> requestParams = buildSignParams(request);
            String sign = signParams(requestParams, ts, encryptedToken);
            FormBody.Builder formBuilder = new FormBody.Builder();

            // Only FormBody fields are copied; any other body is replaced by a form holding just
            // the three antifraud fields, and every request is rebuilt as a POST.
            if (request.body() instanceof FormBody) {
                FormBody body = (FormBody) request.body();

                for (int j = 0; j < body.size(); ++j) {
                    formBuilder.add(body.name(j), body.value(j));
                }
            }

            formBuilder.add("antifraud_sign", sign)
                    .add("antifraud_ts", String.valueOf(ts))
                    .add("antifraud_tid", tokenId);

            request = request.newBuilder()
                    .post(formBuilder.build())
                    .build();
            //enqueue http
            AirHttpManager.getInstance().sendRequest(request, pendingCallbacks.get(i));
        }
        // Both lists are cleared together after the loop, so their indexes stay paired for the
        // next batch.
        pendingRequests.removeAllElements();
        pendingCallbacks.removeAllElements();
    }

    @Override
    void loadState() {
        String tokenData = prefs.getString("filed_sign_token", "");
        if (!TextUtils.isEmpty(tokenData)) {
            AntiFraudTokenRsp.DataBean.TokenBean savedToken = null;

            try {
                // A stored value of another type leaves the token unset.
                savedToken = (AntiFraudTokenRsp.DataBean.TokenBean) ObjectSerializer.deserialize(tokenData);
            } catch (ClassCastException ignored) {
            }

            if (savedToken != null) {
                tokenBean = savedToken;
                // Only the encrypted token is persisted, so it is decrypted again on load.
                encryptedToken = DesDecryptor.desDecrypt(tokenBean.token, tokenBean.anti_device_id);
                tokenId = String.valueOf(tokenBean.tk_id);
            }
        }

        SettingManager preferences = new SettingManager(context);
        lastSyncTime = preferences.getLong("key_server_token_time", 0L);
    }

    @Override
    void saveState() {
        if (tokenBean != null) {
            // 保存签名的 token 信息
            String serialized = ObjectSerializer.serialize(tokenBean);
            prefs.edit().putString("filed_sign_token", serialized).apply();

            // Offset is local time minus the token's time field: local 1000 with time 990 stores
            // 10.
            lastSyncTime = System.currentTimeMillis() / 1000 - tokenBean.time;

            // 保存本地时间与服务器时间之差，以秒为单位
            SettingManager preferences = new SettingManager(context);
            preferences.putLong("key_server_token_time", lastSyncTime);
        }
    }
}
