/*
 * Abstract base for the app's screens. Each instance is registered with AppExitHandler in onCreate
 * and removed in onDestroy, which lets a whole stack of screens be finished at once. On every
 * resume it registers the SDK listener. Any screen except LoginActivity then checks how long the
 * access token has left and asks for a new one if it expires within thirty minutes. If that
 * refresh is cancelled, the tokens are cleared, every tracked screen is finished and the login
 * screen is opened.
 */
package com.selrelor.airfilter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.selrelor.airfilter.account.LoginActivity;
import com.selrelor.airfilter.device.AppExitHandler;
import com.selrelor.airfilter.http.AirHttpManager;
import com.selrelor.airfilter.manager.AirFilterManager;

public abstract class BaseActivity extends FragmentActivity {

    protected static String TAG = BaseActivity.class.getSimpleName();
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExitHandler.getInstance().addActivity(this);
        initView();
        // context is assigned only after initView runs, so code reached from initView sees it as
        // null.
        context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AirFilterManager.getInstance().registerSdkListener();

        // LoginActivity is excluded, so its own resume never starts the refresh-or-redirect path.
        if (!(this instanceof LoginActivity)) {
            checkLoginExpiry();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppExitHandler.getInstance().removeActivity(this);
    }

    private void initView() {

    }

    private void checkLoginExpiry() {
        long delta = AirHttpManager.getInstance().getTimeDelta();
        // Estimates the server clock in seconds from the stored delta: local 1000 s with delta 40
        // gives 960.
        long serverTime = (System.currentTimeMillis() / 1000) - delta;
        // Both values are in seconds; exp 2500 with server 960 leaves 1540 s, under 1800, so a
        // refresh is requested; an exp of zero or less skips it.
        long accessExp = AirHttpManager.getInstance().getAccessTokenExp();

        // 如果accessToken还有半个小时过期，则重新拉取一次
        if (accessExp > 0 && (accessExp - serverTime < 60 * 30)) {
            // 重新请求token
            AirHttpManager.getInstance().requestToken(null, null, null, new AirHttpManager.RefreshCallback() {
                // Only cancellation is handled here, and it is treated as an expired login.
                @Override
                public void onCanceled() {
                    // 登录已过期，跳转到登录页面
                    AirHttpManager.getInstance().clearTokens();
                    AppExitHandler.getInstance().finishAllActivities();
                    startActivity(new Intent(context, LoginActivity.class));
                }
            });
        }
    }

}
