/*
 * Wraps the HF sniffer smart-link library object so Wi-Fi configuration runs at most once at a
 * time, tracked by a running flag. start registers this object as the listener and sets the flag
 * only after the library's start returns without throwing. The completion and timeout callbacks
 * clear the flag. stop detaches the listener, stops the library, then clears the flag.
 */
package com.gizwits.gizwifisdk.api;

import android.content.Context;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.thirdconfig.hf.OnSmartLinkListener;
import com.gizwits.thirdconfig.hf.SmartLinkedModule;
import com.gizwits.thirdconfig.hf.SnifferSmartLinker;

public class HFSnifferSmartLinker implements OnSmartLinkListener {

    private static final String TAG = "HFSnifferSmartLinkerManager";
    private static HFSnifferSmartLinker mHFSnifferSmartLinker = new HFSnifferSmartLinker();
    private static SnifferSmartLinker mSnifferSmartLinker;
    private boolean mIsRunning = false;

    public HFSnifferSmartLinker() {

    }

    public static HFSnifferSmartLinker sharedInstance(){
        // The library object is fetched again on every call and kept in a static field. If start
        // runs before any call here, the field is null and the resulting exception is caught
        // there, leaving the flag false.
        mSnifferSmartLinker = SnifferSmartLinker.getInstence();
        return mHFSnifferSmartLinker;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void start(String ssid, String passwd, int pType, Context context) {
        if (mIsRunning)
            return;

        SDKLog.d("=====> Start HF config: ssid = " + ssid);
        try {
            mSnifferSmartLinker.setOnSmartLinkListener(this);
            // The library takes the password before the SSID, the reverse of this method's
            // parameter order.
            mSnifferSmartLinker.start(context, passwd, ssid);
            mIsRunning = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stop() {
        if (!mIsRunning)
            return;

        SDKLog.d("=====> Stop HF config");
        mSnifferSmartLinker.setOnSmartLinkListener(null);
        mSnifferSmartLinker.stop();
        mIsRunning = false;

    }

    @Override
    public void onLinked(SmartLinkedModule mod) {
        SDKLog.d("onLinked hiflying_smartlinker_new_module_found: " + mod.getMac() + ", " + mod.getModuleIP());
    }

    @Override
    public void onCompleted() {
        SDKLog.d("onCompleted hiflying_smartlinker_completed");
        mIsRunning = false;
    }

    @Override
    public void onTimeOut() {
        SDKLog.d("onTimeOut hiflying_smartlinker_timeout");
        mIsRunning = false;
    }


}
