/*
 * Declares the success and failure callbacks that receive a result code and message.
 */
package com.util;

public interface ResultCallback {

    /**
     * 配网成功回调
     */
    void onSuccess(int code, String message);

    /**
     * 配网失败回调
     */
    void onFailure(int code, String message);
}
