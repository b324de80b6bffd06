/*
 * Receives the SignBean after a queued parameter map has been signed.
 */
package com.selrelor.airfilter.token;

public interface SignCallback {

    void onSigned(SignBean signature);

}
