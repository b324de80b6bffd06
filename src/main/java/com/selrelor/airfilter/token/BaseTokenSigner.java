/*
 * Shared machinery for a request signer: queues of work waiting for a token, the MD5 parameter
 * signature, and a main-thread handler that reacts to token fetch results. A subclass supplies
 * storage, the expiry check and the fetch, which reports back by sending message 16 on success or
 * 17 on failure. Message 16 saves state, runs onTokenReady and then signs each queued
 * PendingSignRequest. Message 17 schedules a refetch one second later while retryCount is below
 * three, and otherwise flushes the queue anyway.
 */
package com.selrelor.airfilter.token;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import com.selrelor.airfilter.http.callback.ApiCallback;

import okhttp3.Request;

/**
 * @desc: 签名机抽象类
 */
abstract class BaseTokenSigner {

    protected Context context;

    /**
     * pendingRequests and pendingCallbacks are parallel lists: the callback at each index belongs
     * to the request at the same index.
     */
    protected Vector<Request> pendingRequests;
    protected Vector<ApiCallback> pendingCallbacks;
    protected Vector<PendingSignRequest> pendingSigns;

    /**
     * token是否正在刷新中
     */
    protected boolean refreshing = false;

    abstract void initPrefs();

    abstract void loadState();

    abstract void saveState();

    /**
     * token一小时内过期
     */
    abstract boolean isTokenExpired();

    abstract void fetchToken();

    abstract String getEncryptedToken();

    abstract String getTokenId();

    /**
     * initPrefs must run before loadState, which reads the preferences it opens. Subclass fields
     * set in these calls must have no initializers, because initializers run after this
     * constructor and would overwrite the loaded values.
     */
    public BaseTokenSigner(Context context) {
        this.context = context;
        pendingRequests = new Vector<>();
        pendingCallbacks = new Vector<>();
        pendingSigns = new Vector<>();
        initPrefs();
        loadState();
    }

    protected void onTokenReady() {
    }

    protected void flushPending() {
    }

    /**
     * Keys are sorted and only their values are joined, followed by ts and the token. For example,
     * params {b=2, a=1} with ts 1090 and token T give "121090T", and its MD5 hex is the signature.
     */
    protected String signParams(Map<String, String> requestParams, long ts, String token) {
        Object[] sortedKeys = requestParams.keySet().toArray();
        Arrays.sort(sortedKeys);

        StringBuilder builder = new StringBuilder();
        for (Object sortedKey : sortedKeys) {
            builder.append(requestParams.get(sortedKey));
        }

        builder.append(String.valueOf(ts));
        builder.append(token);
        return md5(builder.toString(), "UTF-8");
    }

    protected String md5(String plainText, String encode) {
        String result = null;
        try {
            byte[] data = plainText.getBytes(encode);
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            byte[] bytes = md.digest();
            StringBuilder strBuf = new StringBuilder();
            for (byte aByte : bytes) {
                // Masking to 0..255 and OR-ing with 0xffffff00 always yields eight hex digits, so
                // the last two are a zero-padded byte: 0x0a becomes ffffff0a, giving "0a".
                int anInt = aByte & 0xff;
                int padded = 0xffffff00 | anInt;
                String hex = Integer.toHexString(padded);
                strBuf.append(hex.substring(6));
            }
            result = strBuf.toString();
        } catch (Exception e) {
        }

        return result;
    }

    protected void dispatchSigned() {
        for (PendingSignRequest sign : pendingSigns) {
            SignBean signBean = new SignBean();
            signBean.antifraudTid = getTokenId();
            signBean.setToken(getEncryptedToken());
            // This timestamp is raw local time in seconds, whereas TokenSigner.flushPending shifts
            // its timestamp by the stored server offset.
            long currentTime = System.currentTimeMillis() / 1000;
            signBean.antifraudTs = String.valueOf(currentTime);
            // The signature is computed before setRequestParams adds the antifraud fields, so
            // those fields are not part of what is signed.
            signBean.antifraudSign = signParams(sign.params, currentTime, signBean.getToken());
            signBean.setRequestParams(sign.params);
            sign.callback.onSigned(signBean);
        }
        pendingSigns.clear();
    }

    /**
     * Token 请求重试次数
     */
    protected static int retryCount = 0;

    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 17:
                    // 获取 token 失败
                    refreshing = false;
                    // refreshing was just cleared, so only retryCount decides between a delayed
                    // retry and sending the queue with whatever token is currently held.
                    if (retryCount < 3 && !refreshing) {
                        handler.sendEmptyMessageDelayed(18, 1000);
                        retryCount++;
                    } else {
                        flushPending();
                    }
                    break;
                case 16:
                    // 获取 token 成功
                    refreshing = false;
                    // State is saved before onTokenReady so that the expiry check it runs sees the
                    // new token's time offset.
                    saveState();
                    onTokenReady();
                    dispatchSigned();
                    break;
                case 18:
                    // 重试获取 token
                    fetchToken();
                    break;
            }
        }
    };

}
