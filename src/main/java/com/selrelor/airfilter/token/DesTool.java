/*
 * Bridges to a native library that encrypts and decrypts with a byte key and a package type chosen
 * from the application id. The String methods convert text to platform-default bytes and use
 * Base64 with flags 0. A null native result becomes an empty string.
 */
package com.selrelor.airfilter.token;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.selrelor.airfilter.NoProguard;

public class DesTool implements NoProguard {
    public static final int JMTOKEN_DEMO = 0;
    public static final int JMTOKEN_DEBUG = 1;
    public static final int JMTOKEN_RELEASE = 2;

    private static int mTokenPackageType = JMTOKEN_RELEASE;

    public static void setApplicationId(String applicationId) {
        // Token 打包类型, com.selrelor.airfilter 是 RELEASE, 否则为 DEBUG
        mTokenPackageType = TextUtils.equals(applicationId, "com.selrelor.airfilter") ? JMTOKEN_RELEASE : JMTOKEN_DEBUG;
    }

    public static void loadLibrary(Context context) {
        if (context != null) {
            com.getkeepsafe.relinker.ReLinker.loadLibrary(context, "DesTool");
        } else {
            System.loadLibrary("DesTool");
        }
    }

    public static native byte[] encrypt(byte[] data, byte[] key, int packageType);

    public static native byte[] decrypt(byte[] data, byte[] key, int packageType);

    public static String encrypt(String deviceId, String token) {
        byte[] encrypted = encrypt(deviceId.getBytes(), token.getBytes(), mTokenPackageType);
        if (encrypted == null) {
            return "";
        }

        return Base64.encodeToString(encrypted, 0);
    }

    public static String desDecrypt(String token, String deviceId) {
        // Here the Base64-decoded token is the data and the device id is the key, the reverse of
        // the roles in encrypt(String, String).
        byte[] decrypted = decrypt(Base64.decode(token.getBytes(), 0), deviceId.getBytes(), mTokenPackageType);
        if (decrypted == null) {
            return "";
        }

        return new String(decrypted);
    }

}
