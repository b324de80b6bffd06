package com.huawei.hms.api;

/**
 * Stand-in for the Huawei mobile services SDK (not served here): the result of a failed
 * connection.
 */
public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
