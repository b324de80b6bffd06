/*
 * A parameter map waiting to be signed, paired with the callback that receives its SignBean.
 */
package com.selrelor.airfilter.token;

import java.util.Map;

public class PendingSignRequest {

    public Map<String, String> params;

    public SignCallback callback;

}
