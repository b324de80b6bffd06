/*
 * Thin entry point to DesTool: loadNative loads the native library that desDecrypt needs.
 */
package com.selrelor.airfilter.token;

import android.content.Context;

public class DesDecryptor {

    public static void loadNative(Context context) {
        DesTool.loadLibrary(context);
    }

    public static String desDecrypt(String token, String deviceId) {
        return DesTool.desDecrypt(token, deviceId);
    }

}
