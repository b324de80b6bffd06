/*
 * Shows pairing progress while a device is onboarded with the Wi-Fi credentials that
 * AddDeviceActivity stored in SettingManager, then registered with the server. A 20-second
 * progress animation starts bindDevice on its first frame and holds at 800 until the server bind
 * succeeds, then resumes toward 1000. Onboarding success reported through AirFilterManager's
 * callback leads to bindDeviceToApi, while a failure at either stage routes to BindStore's failure
 * page and closes the screen. When the progress bar reports it has finished, the tip shows
 * success, and HomeActivity opens 300 ms later. Meanwhile a Runnable cycles dots after the tip
 * text every 500 ms.
 */
package com.selrelor.airfilter.match;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelor.airfilter.BaseActivity;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.device.BindDeviceRsp;
import com.selrelor.airfilter.common.AppContext;
import com.selrelor.airfilter.util.log.Logger;
import com.selrelor.airfilter.device.BindStore;
import com.selrelor.airfilter.home.HomeActivity;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.router.Router;
import com.selrelor.airfilter.manager.AirFilterManager;
import com.selrelor.airfilter.storage.SettingManager;
import com.selrelor.airfilter.widget.HaloProgressBar;
import com.selrelor.airfilter.widget.TitleBar;

import okhttp3.Call;

public class SearchDeviceActivity extends BaseActivity {

    private TitleBar titleBar;
    private Button cancelButton;
    private HaloProgressBar progressBar;
    private TextView tipText;

    /**
     * Cycled in order by dotsAnimator. Each frame is three characters wide, so the tip text keeps
     * a fixed length.
     */
    private String[] dotFrames = {".  ", ".. ", "..."};
    private int dotIndex = 0;
    /**
     * Appends the current frame, advances dotIndex and wraps after the last frame (0, 1, 2, 0,
     * ...), then reposts itself after 500 ms. The chain stops only when removeCallbacks is called
     * or tipText is null.
     */
    private Runnable dotsAnimator = new Runnable() {
        @Override
        public void run() {
            if (tipText != null) {
                String baseText = getString(R.string.trying_to_connect);
                String newText = baseText + dotFrames[dotIndex];
                tipText.setText(newText);
                dotIndex++;
                if (dotIndex >= dotFrames.length) {
                    dotIndex = 0;
                }
                tipText.postDelayed(dotsAnimator, 500);
            }
        }
    };

    /**
     * Set just before leaving the screen; onBindSuccess passes it to HomeActivity.
     */
    private boolean bindSuccess;
    private ValueAnimator progressAnimator;
    /**
     * Lets the animation pause at 800 at most once. Either that pause or a successful server bind
     * clears it, so a bind that finishes before 800 lets the animation run straight through.
     */
    private boolean shouldPauseAt800 = true;
    /**
     * Makes sure bindDevice starts from the first animation frame only.
     */
    private boolean firstUpdate = true;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_device);
        getWindow().setBackgroundDrawable(null);

        findViews();
        initView();
        setupTitleBar();
        startProgressAnimation();
    }

    private void initView() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Clears any bind callback set earlier, before bindDevice installs its own.
        AirFilterManager.getInstance().setBindCallback(null);
    }

    private void findViews() {
        titleBar = (TitleBar) findViewById(R.id.device_search_titlebar);
        tipText = (TextView) findViewById(R.id.tvLinkingTip);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        progressBar = (HaloProgressBar) findViewById(R.id.haloProgressBar);


    }

    private void startProgressAnimation() {
        // 创建渐变动画：0-100-150-200-300-400-650-720-780-800-1000
        progressAnimator = ValueAnimator.ofInt(0, 100, 150, 200, 300, 400, 650, 720, 780, 800,1000);
        progressAnimator.setDuration(20000); // 20秒完整动画
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                progressBar.setProgress(value);
                if (firstUpdate){
                    bindDevice();
                    firstUpdate = false;
                }
                // 当进度达到800时暂停并等待
                if (value >= 800 && shouldPauseAt800) {
                    shouldPauseAt800 = false;
                    animation.pause(); // 暂停动画
                }
            }
        });

        // 重置标志位
        firstUpdate = true;
        shouldPauseAt800 = true;
        progressAnimator.start();
        // 启动省略号动画，每500ms更新一次
        if (tipText != null) {
            tipText.postDelayed(dotsAnimator, 500);
        }

        if (progressBar != null) {
            // Only onFinish acts, and it posts to the UI thread before touching tipText.
            progressBar.setHaloProgressBarListener(new HaloProgressBar.HaloProgressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onFinish() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (tipText != null) {
                                // 停止省略号动画
                                tipText.removeCallbacks(dotsAnimator);
                                tipText.setText(R.string.connection_success);
                                tipText.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Leaves the success text on screen for 300 ms before
                                        // opening the home screen.
                                        onBindSuccess();
                                    }
                                }, 300);
                            }
                        }
                    });
                }

            });
        }
    }

    private void setupTitleBar() {
        titleBar.setTitleAndListener(getString(R.string.add_new_device), null);
    }

    /**
     * AddDeviceActivity uses these as intent-extra names on its launch intent and as the
     * SettingManager keys that this screen reads back.
     */
    public static final String EXTRA_SSID = "SearchDeviceActivity_EXTRA_SSID";
    public static final String EXTRA_PASSWORD = "SearchDeviceActivity_EXTRA_PASSWORD";
    public static final String EXTRA_DEVICE_MODEL = "SearchDeviceActivity_EXTRA_DEVICE_MODEL";
    public static final String EXTRA_PRODUCT_KEY = "SearchDeviceActivity_EXTRA_PRODUCT_KEY";
    public static final String EXTRA_PRODUCT_SECRET = "SearchDeviceActivity_EXTRA_PRODUCT_SECRET";

    /**
     * Installs the SDK bind callback first, then starts onboarding with the stored SSID and
     * password. Both default to empty strings when nothing was stored.
     */
    private void bindDevice() {
        final SettingManager settings = new SettingManager(this);

        AirFilterManager.getInstance().setBindCallback(new AirFilterManager.BindCallback() {
            @Override
            public void onBindSuccess(String deviceId, String productKey, String productSecret, String deviceJoinType) {

                Logger.debug(SearchDeviceActivity.class.getSimpleName(),"bind device to sdk success!");
                Logger.info("tory", "bind device to sdk success!" + "bind device to sdk success!");

                // Toasts appear only when AppContext.isDebug is true.
                if (AppContext.isDebug()) {
                    Toast.makeText(SearchDeviceActivity.this, "bind device to sdk success!", Toast.LENGTH_LONG).show();
                }

                String deviceModel = settings.getString(EXTRA_DEVICE_MODEL, "");

                Logger.info("tory", "begin bind api");
                //绑定至api
                bindDeviceToApi(deviceModel, deviceId, productKey, productSecret, deviceJoinType);
            }

            @Override
            public void onBindFailed(String cause) {
                String errorMessage = "bind device to sdk error! " + cause;
                Logger.debug(SearchDeviceActivity.class.getSimpleName(), errorMessage);

                if (AppContext.isDebug()) {
                    Toast.makeText(SearchDeviceActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }

                // Qualified so it calls the activity's onBindFailed, not this callback method of
                // the same name.
                SearchDeviceActivity.this.onBindFailed();
            }
        });

        String ssid = settings.getString(EXTRA_SSID, "");
        String password = settings.getString(EXTRA_PASSWORD, "");
        Logger.info("tory","begin bind device");
        AirFilterManager.getInstance().startOnboarding(ssid, password);
    }

    /**
     * Registers the onboarded device with the server. Only a response carrying a non-empty jm_did
     * counts as success, and that resumes the held animation.
     */
    private void bindDeviceToApi(String deviceModel, String deviceId, String productKey, String productSecret, String deviceJoinType) {
        AirApi.bindDevice(deviceModel, deviceId, productKey, productSecret, deviceJoinType, new ApiCallback<BindDeviceRsp>() {
            @Override
            public void onFailure(Call call, Exception e) {
                // A result that comes after the user left the screen opens nothing.
                if (isFinishing()) {
                    return;
                }
                String errorMessage = "bind device to api error: " + e;
                Logger.error(SearchDeviceActivity.class.getSimpleName(), errorMessage, e);

                if (AppContext.isDebug()) {
                    Toast.makeText(SearchDeviceActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
                onBindFailed();
            }

            @Override
            public void onSuccess(Call call, BindDeviceRsp data) {
                if (isFinishing()) {
                    return;
                }
                // A response without data, or with an empty jm_did, is handled like a request
                // failure.
                if (data.data == null || TextUtils.isEmpty(data.data.jm_did)) {
                    String errorMessage = "bind device to api error(data is null or data.jm_did is null): " + data.message;
                    Logger.info(SearchDeviceActivity.class.getSimpleName(), errorMessage);

                    if (AppContext.isDebug()) {
                        Toast.makeText(SearchDeviceActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    onBindFailed();

                    return;
                }

                Logger.info(SearchDeviceActivity.class.getSimpleName(), "bind device to api success!");
                Logger.info("tory", "bind api success!");

                if (AppContext.isDebug()) {
                    Toast.makeText(SearchDeviceActivity.this, "bind device to api success!", Toast.LENGTH_LONG).show();
                }

                // Stores the server's device id before resuming, so it is saved before the home
                // screen can open.
                BindStore.saveLastDevice(SearchDeviceActivity.this, data.data.jm_did);
                // Clearing the flag prevents a later pause if the animation has not reached 800
                // yet. resume does nothing on an animator that is not paused.
                shouldPauseAt800 = false;
                progressAnimator.resume();
            }
        });
    }

    public static final String KEY_BOUNDED_DEVICE_RESULT = "SearchDeviceActivity_KEY_BOUNDED_DEVICE_RESULT";
    /**
     * Any failure, from the SDK or the server, opens the page from BindStore.getH5Failed and
     * closes this screen.
     */
    private void onBindFailed() {
        bindSuccess = false;

        Router.build(BindStore.getH5Failed(context)).navigate(context);
        finish();
    }

    private void onBindSuccess() {
        Logger.info(SearchDeviceActivity.class.getSimpleName(), "bindSuccess()...");
        bindSuccess = true;

        // HomeActivity receives true under KEY_BOUNDED_DEVICE_RESULT.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra(KEY_BOUNDED_DEVICE_RESULT, bindSuccess);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressBar != null) {
            progressBar.stop();
        }
        // Cancelling stops further frames, so the update listener can no longer set progress,
        // start a bind or pause.
        progressAnimator.cancel();

        // Detaches the SDK callback, so onboarding results no longer reach this destroyed
        // activity.
        AirFilterManager.getInstance().setBindCallback(null);

        // 清理省略号动画回调
        if (dotsAnimator != null && tipText != null) {
            tipText.removeCallbacks(dotsAnimator);
        }
    }
}
