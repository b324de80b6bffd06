/*
 * Sends API requests through one shared OkHttp client, adding the common query parameters and the
 * stored access token to each, then parses the JSON reply on the main thread into the callback's
 * response type. A reply with code 1001 starts requestToken, which posts the stored refresh token,
 * saves the new token pair and resends the original request; once the retry counter has reached
 * two, the next 1001 clears the tokens and the caller gets an error. Tokens, uids, token expiry
 * and the client-server clock difference live in the USER settings database, and the getters read
 * them back from it on every call. The base URL is chosen when the class loads, from a stored
 * environment name.
 */
package com.selrelor.airfilter.http;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.selrelor.airfilter.common.AppContext;
import com.selrelor.airfilter.common.util.DeviceIdUtil;
import com.selrelor.airfilter.common.util.KeyboardUtils;
import com.selrelor.airfilter.util.log.Logger;
import com.selrelor.airfilter.http.bean.BaseRsp;
import com.selrelor.airfilter.http.bean.RefreshTokenRsp;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.http.cookie.CookieStore;
import com.selrelor.airfilter.http.exception.RefreshTokenException;
import com.selrelor.airfilter.storage.JmSettingConfig;
import com.selrelor.airfilter.storage.SettingManager;
import com.selrelor.airfilter.token.TokenSigner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AirHttpManager {

    /**
     * Created lazily by getInstance; reset() sets it back to null, so the next getInstance builds
     * a new manager and with it a new client.
     */
    private static AirHttpManager instance;

    /**
     * Static, yet assigned in the constructor, so it stays null until getInstance has run once;
     * every request and every token refresh goes through it, with cookies kept by CookieStore and
     * a 30-second connect timeout.
     */
    private static OkHttpClient client;

    /**
     * Public and mutable; the static block below always overwrites this default, so its value is
     * whatever the stored environment selects.
     */
    public static String baseUrl = "https://api.service.example/api";

    private static String tokenHeaderName;

    private int refreshRetryCount = 0;// 当前重试次数，最大2次
    /**
     * Set while a refresh call is in flight; a second requestToken during that time fails at once
     * with RefreshTokenException instead of starting another refresh. It is cleared as soon as the
     * refresh call fails or returns, before its body is read.
     */
    private boolean refreshingToken = false;

    static {
        // The stored environment is read only here, once per class load; an empty or unknown value
        // falls back to the ONLINE address.
        Context context = AppContext.getContext();
        SettingManager settingManager = new SettingManager(context);
        switch (settingManager.getString("AirEnvironment_KEY_CURRENT_ENVIRONMENT", "")) {
            case EnvironmentList.ONLINE:
                baseUrl = "https://api.service.example/api";
                break;
            case EnvironmentList.PUB:
                baseUrl = "https://api-pub.service.example";
                break;
            case EnvironmentList.RD:
                baseUrl = "https://iot-rd.service.example";
                break;
            default:
                baseUrl = "https://api.service.example/api";
        }
        tokenHeaderName = "X-Parse-Application-AccessToken";
    }

    private AirHttpManager() {
        // Each new instance replaces the shared static client.
        client = new OkHttpClient.Builder()
                .cookieJar(new CookieStore())
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * The first call creates the manager under the class lock; the inner null check stops two
     * threads that both saw null from building two managers.
     */
    public static AirHttpManager getInstance() {
        if (instance == null) {
            synchronized (AirHttpManager.class) {
                if (instance == null) {
                    instance = new AirHttpManager();
                }
            }
        }
        return instance;
    }

    public <T extends BaseRsp> void sendRequest(final Request request, final ApiCallback<T> callback) {
        // header() replaces any token already on the request, so resending an already-authed
        // request after a refresh carries only the new token; appendCommonParams likewise skips
        // parameters already present. With no stored token, the header is sent as an empty string.
        final Request authedRequest = request.newBuilder()
                .url(appendCommonParams(request.url().toString()))
                .header(tokenHeaderName, getAccessToken())
                .build();

        // debug模式打印请求参数
        if (PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getBoolean("AirFilter_KEY_GLOBAL_DEBUG", false)) {
            // When the global debug flag is set, only form bodies of the caller's request are
            // logged; other body types are not logged.
            RequestBody requestBody = request.body();
            if (requestBody instanceof FormBody) {
                FormBody formBody = (FormBody) requestBody;
                StringBuilder sb = new StringBuilder();
                sb.append(request.url() + "\n\t");
                for (int i = 0; i < formBody.size(); i++) {
                    sb.append(formBody.name(i)).append(" : ").append(formBody.value(i)).append(", ");
                }
                Logger.debug("AirHttpManager", sb.toString());
            }
        }

        // Both callbacks run on an OkHttp background thread; every hand-off to the caller goes
        // through runOnMainThread.
        client.newCall(authedRequest).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                Logger.error("AirHttpManager", authedRequest + e.getMessage());
                if (callback != null) {
                    AppContext.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(call, e);
                        }
                    });
                }
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // The body is read on the network thread. Parsing and every callback happen on the
                // main thread. A body that can't be read is a failure.
                final String body;
                try {
                    body = KeyboardUtils.readStream(response.body().byteStream());
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                Logger.error("AirHttpManager", authedRequest + body);
                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty body is reported as an error without any parsing.
                        if (TextUtils.isEmpty(body)) {
                            if (callback != null) {
                                callback.onResult(call, new RuntimeException("response is empty"));
                            }
                        } else {
                            try {
                                // Feature.IgnoreNotMatch lets fastjson skip JSON fields that have
                                // no match in the response class; any exception thrown anywhere in
                                // this try block is reported to the caller as "parse json error".
                                T rsp = JSON.parseObject(body, callback.getResponseType(), Feature.IgnoreNotMatch);
                                rsp.onParse(body);
                                if (TextUtils.equals(rsp.action, "toast") && !TextUtils.isEmpty(rsp.message)) {
                                    Toast.makeText(AppContext.getContext(), rsp.message, Toast.LENGTH_SHORT).show();
                                }
                                // Delta is local seconds minus server seconds: local 5000 and
                                // server 4900 store 100, meaning the local clock is 100 s ahead.
                                if (rsp.extra != null && rsp.extra.time != 0) {
                                    saveServerTimeDelta(System.currentTimeMillis() / 1000 - rsp.extra.time); // 记录本地时间和服务器的时间差，单位:s
                                }
                                // Also looks for a time nested at data.extra.time; if both are
                                // present, the nested value is saved last and wins.
                                parseServerTime(rsp);

                                // The counter is shared by all requests on this manager. Trace:
                                // 1001 → count 1, refresh and resend; 1001 → count 2, refresh and
                                // resend; 1001 → count reset to 0, tokens wiped, error to the
                                // caller.
                                if (TextUtils.equals(rsp.code, "1001")) {// token无效
                                    if (refreshRetryCount == 2) {
                                        refreshRetryCount = 0;
                                        clearTokens();
                                        if (callback != null) {
                                            callback.onResult(call, new RuntimeException("Token 失效"));
                                        }
                                    } else {
                                        refreshRetryCount++;
                                        // No RefreshCallback is passed, so a refresh answered with
                                        // code 80041 is not singled out here.
                                        requestToken(call, authedRequest, callback , null);
                                    }
                                } else if (TextUtils.equals(rsp.code, "10030")) {
                                    // Code 10030 asks TokenSigner to fetch a token and leaves the
                                    // retry counter as it is.
                                    TokenSigner.getInstance(AppContext.getContext()).fetchToken();
                                } else {
                                    // Any code other than 1001 and 10030 resets the counter and
                                    // goes to the caller as a parsed response, even if the code
                                    // signals another error; the caller inspects rsp.code.
                                    refreshRetryCount = 0;
                                    if (callback != null) {
                                        callback.onResult(call, rsp);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.error("AirHttpManager", "解析出错，可能不是标准的 json 字符串", e);
                                if (callback != null) {
                                    callback.onResult(call, new RuntimeException("parse json error"));
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Errors are reported to callback with the original call, not the refresh call. On success the
     * original request is resent with the same callback, so the callback receives the final result
     * of the original call. refreshCallback matters only for code 80041.
     */
    public void requestToken(final Call call, final Request originalRequest, final ApiCallback callback, final RefreshCallback refreshCallback) {
        if (refreshingToken) {
            if (callback != null) {
                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(call, new RefreshTokenException("正在刷新token"));
                    }
                });
            }
            // The new Exception only serves to log the stack of the caller.
            Logger.error("AirHttpManager", "requestToken()...return", new Exception());
            return;
        }
        refreshingToken = true;
        Logger.debug("AirHttpManager", "begin to request token.");

        // client_v and platform are also appended to the URL by appendCommonParams, which checks
        // only the query string, not the form body.
        FormBody body = new FormBody.Builder()
                .add("client_v", "1200")
                .add("platform", "android")
                .add("device_id", DeviceIdUtil.getDeviceId(AppContext.getContext()))
                .add("refresh_token", getRefreshToken())
                .build();

        Request request = new Request.Builder().url(appendCommonParams(baseUrl + "/userCenter/Airfilter/Mobile/RefreshToken"))
                .post(body)
                .build();


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call refreshCall, IOException e) {
                refreshingToken = false;
                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(call, new RuntimeException("刷新 Token 失败"));
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call refreshCall, Response response) throws IOException {
                refreshingToken = false;
                final String body;
                try {
                    body = KeyboardUtils.readStream(response.body().byteStream());
                } catch (IOException e) {
                    onFailure(refreshCall, e);
                    return;
                }
                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RefreshTokenRsp rsp = JSON.parseObject(body, RefreshTokenRsp.class, Feature.IgnoreNotMatch);
                            rsp.onParse(body);
                            // With a RefreshCallback, code 80041 calls onCanceled and callback is
                            // not called; without one, 80041 is treated like any other reply.
                            if (refreshCallback != null && TextUtils.equals(rsp.code, "80041")) {
                                refreshCallback.onCanceled();
                            } else if (rsp.data != null && !TextUtils.isEmpty(rsp.data.access_token) && !TextUtils.isEmpty(rsp.data.refresh_token)) {
                                saveTokens(rsp.data.access_token, rsp.data.refresh_token);
                                if (originalRequest != null) {
                                    // The resend starts from the main thread; sendRequest only
                                    // enqueues the call, so it does not block.
                                    sendRequest(originalRequest, callback);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(call, new RuntimeException("刷新 Token 失败"));
                                }
                            }
                        } catch (Exception e) {
                            Logger.debug("AirHttpManager", "刷新 Token 解析出错，可能不是标准的 json 字符串", e);
                            if (callback != null) {
                                callback.onResult(call, new RuntimeException("刷新 Token 失败"));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 通用查询参数
     */
    private Map<String, String> commonParams() {
        // A new map is built on each call, since appendCommonParams removes keys from the map it
        // gets.
        Map<String, String> params = new HashMap<>();
        params.put("client_v", "1200");
        params.put("platform", "android");
        params.put("lang", KeyboardUtils.getLanguage());
        return params;
    }

    /**
     * 添加公共参数，如：client_v，platform，lang
     */
    public String appendCommonParams(String url) {
        Map<String, String> queryParams = KeyboardUtils.parseQueryParams(url);
        // Only the common parameters the URL doesn't carry yet are added.
        Map<String, String> common = commonParams();
        common.keySet().removeAll(queryParams.keySet());
        Set<String> keys = common.keySet();
        for (String key : keys) {
            // "?" is checked on every pass, so after the first added parameter the rest use "&".
            if (url.contains("?")) {
                url = url + "&" + key + "=" + common.get(key);
            } else {
                url = url + "?" + key + "=" + common.get(key);
            }
        }
        return url;
    }

    /**
     * Empties the stored tokens and the uids, and resets the expiry to 0. Getters then return ""
     * and 0.
     */
    public void clearTokens() {
        // The server time delta is left as stored.
        Context context = AppContext.getContext();
        SettingManager settingManager = new SettingManager(context).useDatabase(JmSettingConfig.DB_NAME.USER);
        settingManager.putString("AIR_FILTER_ACCESS_TOKEN_KEY", "");
        settingManager.putString("AIR_FILTER_REFRESH_TOKEN_KEY", "");
        settingManager.putString("AIR_FILTER_GIZ_TOKEN_KEY", "");
        settingManager.putString("AIR_FILTER_SELRELOR_UID_KEY", "");
        settingManager.putString("AIR_FILTER_GIZ_UID_KEY", "");
        settingManager.putLong("AIR_FILTER_ACCESS_TOKEN_EXP_KEY", 0L);
    }

    /**
     * Empty input leaves every stored value as it was. synchronized keeps two concurrent saves
     * from interleaving their writes.
     */
    public synchronized void saveTokens(String accessToken, String refreshToken) {
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
            return;
        }
        Context context = AppContext.getContext();
        SettingManager settingManager = new SettingManager(context).useDatabase(JmSettingConfig.DB_NAME.USER);
        settingManager.putString("AIR_FILTER_ACCESS_TOKEN_KEY", accessToken);
        settingManager.putString("AIR_FILTER_REFRESH_TOKEN_KEY", refreshToken);
        // An access token without exactly three dot-separated parts keeps whatever Giz token, uids
        // and expiry were stored before.
        String[] split = accessToken.split("\\.");
        if (split != null && split.length == 3) {
            String header = split[0];
            String payload = split[1];
            String sign = split[2];
            // Only the middle part is base64-decoded and read as JSON; the first and third parts
            // are not used.
            String payloadStr = KeyboardUtils.decodeBase64(payload);
            if (!TextUtils.isEmpty(payloadStr)) {
                try {
                    // getString and getLong throw JSONException when a key is missing; values
                    // written before the missing key stay saved, later ones keep their old values.
                    JSONObject jsonObject = new JSONObject(payloadStr);
                    settingManager.putString("AIR_FILTER_GIZ_TOKEN_KEY", jsonObject.getString("token"));
                    settingManager.putString("AIR_FILTER_SELRELOR_UID_KEY", jsonObject.getString("uid"));
                    settingManager.putString("AIR_FILTER_GIZ_UID_KEY", jsonObject.getString("ext_uid"));
                    settingManager.putLong("AIR_FILTER_ACCESS_TOKEN_EXP_KEY", jsonObject.getLong("exp"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns an empty string when nothing is stored, including after clearTokens.
     */
    public String getAccessToken() {
        Context context = AppContext.getContext();
        SettingManager settingManager = new SettingManager(context).useDatabase(JmSettingConfig.DB_NAME.USER);
        return settingManager.getString("AIR_FILTER_ACCESS_TOKEN_KEY", "");
    }

    public String getRefreshToken() {
        Context context = AppContext.getContext();
        SettingManager settingManager = new SettingManager(context).useDatabase(JmSettingConfig.DB_NAME.USER);
        return settingManager.getString("AIR_FILTER_REFRESH_TOKEN_KEY", "");
    }

    public String getGizToken() {
        Context context = AppContext.getContext();
        SettingManager settingManager = new SettingManager(context).useDatabase(JmSettingConfig.DB_NAME.USER);
        return settingManager.getString("AIR_FILTER_GIZ_TOKEN_KEY", "");

    }

    public String getUid() {
        Context context = AppContext.getContext();
        SettingManager settingManager = new SettingManager(context).useDatabase(JmSettingConfig.DB_NAME.USER);
        Log.i("AirHttpManager", "getSelrelorUid()...uid:" + settingManager.getString("AIR_FILTER_SELRELOR_UID_KEY", ""));
        return settingManager.getString("AIR_FILTER_SELRELOR_UID_KEY", "");

    }

    public String getGizUid() {
        Context context = AppContext.getContext();
        SettingManager settingManager = new SettingManager(context).useDatabase(JmSettingConfig.DB_NAME.USER);
        return settingManager.getString("AIR_FILTER_GIZ_UID_KEY", "");
    }

    /**
     * The exp value is stored as read from the token payload; 0 means none was saved or the tokens
     * were cleared.
     */
    public long getAccessTokenExp() {
        Context context = AppContext.getContext();
        SettingManager settingManager = new SettingManager(context).useDatabase(JmSettingConfig.DB_NAME.USER);
        return settingManager.getLong("AIR_FILTER_ACCESS_TOKEN_EXP_KEY", 0L);
    }

    /**
     * 客户端和后台的时间差，单位:s
     */
    public long getTimeDelta() {
        Context context = AppContext.getContext();
        SettingManager settingManager = new SettingManager(context).useDatabase(JmSettingConfig.DB_NAME.USER);
        return settingManager.getLong("AIR_FILTER_DELTA_TIME_WITH_SERVER_TIME_KEY", 0L);
    }

    /**
     * 记录本地时间和服务器的时间差，单位:s
     */
    private void saveServerTimeDelta(long timeDelta) {
        Context context = AppContext.getContext();
        SettingManager settingManager = new SettingManager(context).useDatabase(JmSettingConfig.DB_NAME.USER);
        settingManager.putLong("AIR_FILTER_DELTA_TIME_WITH_SERVER_TIME_KEY", timeDelta);
    }

    /**
     * 解析服务器时间
     */
    private void parseServerTime(BaseRsp baseRsp) {
        // getDeclaredField looks only at the exact runtime class, so a data, extra or time field
        // declared in a superclass is not found and nothing is saved.
        if (baseRsp != null) {
            Class<? extends BaseRsp> clazz = baseRsp.getClass();
            try {
                Field dataField = clazz.getDeclaredField("data");
                dataField.setAccessible(true);
                Object data = dataField.get(baseRsp);
                if (data != null) {
                    Field extraField = data.getClass().getDeclaredField("extra");
                    extraField.setAccessible(true);
                    Object extra = extraField.get(data);
                    if (extra != null) {
                        Field timeField = extra.getClass().getDeclaredField("time");
                        timeField.setAccessible(true);
                        // time must be an int or Integer field; a field of another type fails the
                        // cast with ClassCastException, which the catches here don't handle and
                        // which reaches the catch in sendRequest as a parse error.
                        int serverTime = (Integer) timeField.get(extra); // 单位:秒
                        if (serverTime != 0) {
                            saveServerTimeDelta(System.currentTimeMillis() / 1000 - serverTime); // 记录本地时间和服务器的时间差，单位:s
                        }
                    }
                }
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }

    /**
     * 重置单例
     */
    public void reset() {
        // Only the singleton is dropped; the next getInstance builds a new manager with a new
        // client, a retry counter of 0 and the refresh flag cleared.
        instance = null;
    }

    /**
     * Tells a requestToken caller that the refresh was answered with code 80041.
     */
    public interface RefreshCallback {
        void onCanceled();
    }
}
