/*
 * Collects the Wi-Fi SSID and password used to pair a device, prefilling them from the connected
 * network and from passwords saved per SSID in BindStore. onCreate wires views, styles and
 * listeners, and a text watcher keeps the Next button enabled only while the SSID is non-blank.
 * Pressing Next writes the SSID, the password, and the model and product values from the launching
 * intent into SettingManager under SearchDeviceActivity's keys. It then saves the password for
 * that SSID and routes on. A Wi-Fi state receiver, live between onStart and onStop, refills the
 * fields when Wi-Fi connects, and touch tracking lets a finger-driven scroll dismiss the keyboard.
 */
package com.selrelor.airfilter.match;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;

import com.selrelor.airfilter.BaseActivity;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.common.util.ButtonStyleUtil;
import com.selrelor.airfilter.common.util.DensityUtils;
import com.selrelor.airfilter.common.util.DeviceIdUtil;
import com.selrelor.airfilter.common.util.KeyboardUtils;
import com.selrelor.airfilter.device.BindStore;
import com.selrelor.airfilter.router.Router;
import com.selrelor.airfilter.storage.SettingManager;
import com.selrelor.airfilter.widget.ClearEditText;
import com.selrelor.airfilter.widget.ObservedScrollView;
import com.selrelor.airfilter.widget.TitleBar;

public class AddDeviceActivity extends BaseActivity {
    private EditText ssidEdit;
    private ClearEditText passwordEdit;
    private Button nextButton;
    private ObservedScrollView scrollView;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, as set in dispatchTouchEvent. The
     * scroll listener hides the keyboard only while it is true, so scrolling that continues after
     * the finger lifts leaves the keyboard open.
     */
    private boolean touching;
    private TitleBar titleBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        // Removes the window background, so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);

        // Runs before every step below, since each one reads these fields.
        findViews();

        ButtonStyleUtil.applyStyle(this, scrollView);
        setupTitleBar();
        setupPasswordField();
        initView();
        bindListeners();
    }

    /**
     * Fills the SSID from the connected Wi-Fi and the password with the one last saved for that
     * SSID, putting each cursor at the trimmed text length. For "Home " (length 5), the cursor
     * lands at 4, before the trailing space. wifiStateReceiver also calls this, so a reconnect
     * replaces whatever the user has typed.
     */
    private void initView(){
        if (ssidEdit!=null){
            String ssid = DeviceIdUtil.getWifiSsid(this);
            ssidEdit.setText(ssid);
            ssidEdit.setSelection(ssid.trim().length());

            if (passwordEdit!=null && passwordEdit.getEditText()!=null){
                // The password is looked up by the SSID just read, so switching networks swaps in
                // that network's saved password.
                String wifiPwd = BindStore.getWifiPassword(context,ssid);
                passwordEdit.getEditText().setText(wifiPwd);
                passwordEdit.getEditText().setSelection(wifiPwd.trim().length());
            }
        }
    }
    private void findViews() {
        scrollView = (ObservedScrollView) findViewById(R.id.add_device_scrollview);
        titleBar = (TitleBar) findViewById(R.id.add_device_titlebar);
        ssidEdit = (EditText) findViewById(R.id.etSSID);
        passwordEdit = (ClearEditText) findViewById(R.id.wifi_pwd);
        nextButton = (Button) findViewById(R.id.btnNext);
    }

    private void setupTitleBar() {
        if (titleBar != null) {
            titleBar.setTitleAndListener(getString(R.string.add_new_device),null);
        }
    }

    private void setupPasswordField() {
        if (passwordEdit != null) {
            passwordEdit.setToggleIcons(
                    R.mipmap.ic_eye_closed, // 密码不可见
                    R.mipmap.ic_eye_open   // 密码可见
            );
            passwordEdit.setClearImageResource(R.mipmap.login_input_clear);
            // Puts 10 dp of horizontal padding on both sides of the clear icon and none
            // vertically.
            passwordEdit.setClearPadding(
                    DensityUtils.dp2px(10),
                    0,
                    DensityUtils.dp2px(10),
                    0
            );

            EditText editText = passwordEdit.getEditText();
            if (editText != null) {
                editText.requestFocus();
                editText.setHint(getString(R.string.enter_wifi_password));
                editText.setTextSize(14);
                editText.setTextColor(getResources().getColor(R.color.white_color));
                editText.setHintTextColor(getResources().getColor(R.color.home_activity_title_color));
                ButtonStyleUtil.setCursorDrawable(editText, R.drawable.edit_text_cursor_bg);
            }
        }
        }

    private void bindListeners() {
        // One watcher is shared by both fields, but validity depends only on the SSID, so the
        // password may stay empty. initView runs before this method, so the first prefill does not
        // trigger the watcher. Until the first edit or a receiver refill, the button keeps the
        // state the layout gives it.
        TextWatcher validateWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                nextButton.setEnabled(isInputValid());
            }
        };

        ssidEdit.addTextChangedListener(validateWatcher);
        passwordEdit.setTextWatcher(validateWatcher);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early when KeyboardUtils.isFastClick reports a repeated click.
                if(KeyboardUtils.isFastClick()){
                    return;
                }
                SettingManager settings = new SettingManager(context);
                String ssid = ssidEdit.getText().toString();
                String password = passwordEdit.getEditText().getText().toString();

                // SearchDeviceActivity reads these entries back from SettingManager, so they must
                // be written before navigating. getStringExtra returns null for an extra the
                // launching intent lacks, and that null is passed on as is.
                settings.putString(SearchDeviceActivity.EXTRA_SSID, ssid);
                settings.putString(SearchDeviceActivity.EXTRA_PASSWORD, password);
                settings.putString(SearchDeviceActivity.EXTRA_DEVICE_MODEL, getIntent().getStringExtra(SearchDeviceActivity.EXTRA_DEVICE_MODEL));
                settings.putString(SearchDeviceActivity.EXTRA_PRODUCT_KEY, getIntent().getStringExtra(SearchDeviceActivity.EXTRA_PRODUCT_KEY));
                settings.putString(SearchDeviceActivity.EXTRA_PRODUCT_SECRET, getIntent().getStringExtra(SearchDeviceActivity.EXTRA_PRODUCT_SECRET));

                // Remembered per SSID, so initView can prefill it next time.
                BindStore.saveWifiPassword(context, ssid, password);

                // Navigates to the route from BindStore.getH5Indication without finishing, so this
                // screen stays on the back stack.
                Router.build(BindStore.getH5Indication(context)).navigate(context);
            }
        });

        scrollView.setOnScrollListener(new ObservedScrollView.OnScrollListener() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                // Hides the keyboard only for a vertical step of at least the touch slop while a
                // finger is down. With a slop of 8 px, a move from t=100 to t=92 qualifies, but
                // 100 to 95 does not.
                if(Math.abs(oldt - t) >= ViewConfiguration.get(context).getScaledTouchSlop() && touching){
                    KeyboardUtils.hideKeyboard(ssidEdit);
                }
            }
        });
    }

    /**
     * Blank or whitespace-only SSIDs are invalid; for example, "   " trims to empty and disables
     * Next.
     */
    private boolean isInputValid() {
        return !TextUtils.isEmpty(ssidEdit.getText().toString().trim());
    }

    /**
     * Any Wi-Fi or connectivity broadcast rechecks the connection and reruns initView only when
     * Wi-Fi is connected. A disconnect leaves the fields unchanged.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wifiConnected = DeviceIdUtil.isWifiConnected(context);
            if (wifiConnected) {
                initView();
            }
        }
    };

    private void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiStateReceiver, filter);
    }

    /**
     * Pairs with registration in onStart. Unregistering a receiver that is not registered throws
     * IllegalArgumentException, so the two calls must stay balanced.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(wifiStateReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerWifiReceiver();
    }

    @Override
    public void finish() {
        // Hides the keyboard before the activity closes.
        KeyboardUtils.hideKeyboard(ssidEdit);
        super.finish();
    }

    /**
     * Only records touch state for the scroll listener; every event is still dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching= false;
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
