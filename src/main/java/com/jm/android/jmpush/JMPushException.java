/*
 * Checked exception that carries a message; only this package or subclasses can construct it.
 */
package com.jm.android.jmpush;

public class JMPushException extends Exception {

    private JMPushException() {
    }

    protected JMPushException(String message) {
        super(message);
    }
}
