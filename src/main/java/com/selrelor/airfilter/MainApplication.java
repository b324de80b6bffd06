/*
 * Sets up the app once per process. attachBaseContext builds an AppContext, and onCreate
 * initializes it before anything else. onCreate then publishes the static instance and starts
 * push. It configures crash reporting with a fixed version and the market channel, initializes the
 * SDK manager, loads config and loads the native DES library.
 */
package com.selrelor.airfilter;

import android.app.Application;
import android.content.Context;

import com.selrelor.airfilter.common.AppContext;
import com.selrelor.airfilter.util.log.Logger;
import com.selrelor.airfilter.config.ConfigLoader;
import com.selrelor.airfilter.device.MarketChannel;
import com.selrelor.airfilter.push.PushUtils;
import com.selrelor.airfilter.manager.AirFilterManager;
import com.selrelor.airfilter.token.DesDecryptor;
import com.tencent.bugly.crashreport.CrashReport;

public class MainApplication extends Application {
    /**
     * Stays null until onCreate has run componentInitializer.initialize().
     */
    public static Application instance;
    private AppContext componentInitializer;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Built here so it already exists when onCreate calls initialize.
        componentInitializer = new AppContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        componentInitializer.initialize();
        instance = this;

        PushUtils.init(this);

        /*** 初始化Bugly ***/
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        CrashReport.enableBugly(true);

        CrashReport.setAppVersion(this, "1.200");

        // 注册SDK
        AirFilterManager.getInstance().init(getApplicationContext());

        // 加载配置
        ConfigLoader.getInstance().load();

        // load Des so
        DesDecryptor.loadNative(getApplicationContext());

        // The same channel value is given to crash reporting and written to the log.
        String channel = MarketChannel.getChannel(this);
        CrashReport.setAppChannel(this, channel);
        Logger.info("channel", "channel: " + channel);
    }

}
