/*
 * Offers a variadic non-empty check for strings and two helpers that forward a code and message to
 * a callback. Both helpers do nothing when the callback is null.
 */
package com.util;

/**
 * @Description: 判空以及回调类
 */

public class ResultNotifier {
    /**
     * 判断是否全部非空
     */
    public static boolean isAllNonEmpty(String... strings) {
        // A call with no arguments returns false, as does any null or empty element; for example,
        // isAllNonEmpty("a", "") returns false.
        if (strings == null || strings.equals("") || strings.length <= 0) {
            return false;
        }
        for (String str : strings) {
            if (str == null || str.equals("")) {
                return false;
            }
        }
        return true;
    }

    /**
     * 配网成功回调
     */
    public void notifySuccess(int code, String message, ResultCallback callback) {
        if (callback != null) {
            callback.onSuccess(code, message);
        }
    }

    /**
     * 配网失败回调
     */
    public void notifyFailure(int code, String message, ResultCallback callback) {
        if (callback != null) {
            callback.onFailure(code, message);
        }
    }
}
