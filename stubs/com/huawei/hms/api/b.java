package com.huawei.hms.api;

/**
 * Stand-in for the Huawei mobile services SDK (not served here), under the single-letter name the
 * code calls: the result of a failed connection.
 */
public class b {

    private final int errorCode;

    public b(int errorCode) {
        this.errorCode = errorCode;
    }

    public int a() {
        return errorCode;
    }
}
