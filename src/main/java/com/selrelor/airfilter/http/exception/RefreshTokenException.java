/*
 * Checked exception that carries only a detail message to its caller.
 */
package com.selrelor.airfilter.http.exception;

public class RefreshTokenException extends Exception {

    public RefreshTokenException(String detailMessage) {
        super(detailMessage);
    }
}
