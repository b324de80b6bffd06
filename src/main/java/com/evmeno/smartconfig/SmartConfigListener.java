package com.evmeno.smartconfig;

import android.content.Context;

/**
 * SmartConfig配网监听器供应用使用
 */
public interface SmartConfigListener 
{
    /**
     * 取消一次配网过程
     */
    void cancel();
    
    /**
     * 开始一次配网过程
     */
    void start2(String ssid, String password, int timeoutSeconds, Context context);
}
