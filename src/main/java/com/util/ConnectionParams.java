package com.util;

/**
 * @Description: 配网硬件连接参数
 */

public class ConnectionParams {

    public String productKey = "";//Product Key
    public String productSecret = "";//Product Secret
    public String macAddress = "";//MAC address
    public String hostName = "";//模块名称
    /**
     * 60,000 ms, one minute.
     */
    public int timeoutMillis = 1000 * 60;//超时时间
    public int retryCount = 50;//重试次数
}
