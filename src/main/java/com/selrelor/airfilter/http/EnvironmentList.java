/*
 * Names the selectable server environments; AirHttpManager matches the stored environment against
 * these constants, and ENVIRONMENTS lists all three in order.
 */
package com.selrelor.airfilter.http;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentList {

    public static final String ONLINE = "ONLINE";
    public static final String PUB = "PUB";
    public static final String RD = "RD";
    /**
     * 所有环境
     */
    public static final List<String> ENVIRONMENTS = new ArrayList<>();
    static {
        ENVIRONMENTS.add(ONLINE);
        ENVIRONMENTS.add(PUB);
        ENVIRONMENTS.add(RD);
    }
}
