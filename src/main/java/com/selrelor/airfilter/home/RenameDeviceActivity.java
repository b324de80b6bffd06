/*
 * Lets the user edit a device's display name and sends it to the server. onCreate loads the views,
 * prefills the edit box from the "_name" extra, then wires the title bar and the input listeners.
 * The right title-bar button submits the name. The device is identified by the current user's last
 * device code from BindStore, not by the intent. On a reply with code "0", the new name goes back
 * to the caller and the screen closes; otherwise it stays open.
 */
package com.selrelor.airfilter.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.selrelor.airfilter.BaseActivity;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.device.UpdateDeviceInfoRsp;
import com.selrelor.airfilter.common.util.KeyboardUtils;
import com.selrelor.airfilter.util.log.Logger;
import com.selrelor.airfilter.device.BindStore;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.widget.TitleBar;

import okhttp3.Call;

/**
 * 修改设备名称
 */
public class RenameDeviceActivity extends BaseActivity {

    private EditText deviceNameEdit;
    private ImageView clearIcon;

    private String leftText, rightText, titleText;
    private TitleBar titleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // The views must be loaded before the other two steps. fillDeviceName runs before the
        // TextWatcher is added, so it sets the clear icon's visibility itself.
        loadViews();
        fillDeviceName();
        bindListeners();
    }

    private void loadViews() {
        leftText = getString(R.string.account);
        rightText = getString(R.string.save);
        titleText = getString(R.string.change_device_name);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        deviceNameEdit = (EditText) findViewById(R.id.edit_device_name);
        clearIcon = (ImageView) findViewById(R.id.icon_clear);
    }

    private void bindListeners() {
        titleBar.setTitleAndListener(titleText, null);
        titleBar.setLeftTextAndListener(leftText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setRightTextWithIcon(rightText, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRename();
            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides the icon again.
                deviceNameEdit.setText(null);
            }
        });
        deviceNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon shows whenever there is any text. Whitespace counts here, even though
                // submitRename trims it away.
                if (TextUtils.isEmpty(deviceNameEdit.getText().toString())) {
                    clearIcon.setVisibility(View.GONE);
                } else {
                    clearIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void fillDeviceName() {
        Intent intent = getIntent();
        if (intent != null) {
            String deviceName = intent.getStringExtra("_name");
            if (!TextUtils.isEmpty(deviceName)) {
                deviceNameEdit.setText(deviceName);
                // Places the cursor after the prefilled name.
                deviceNameEdit.setSelection(deviceNameEdit.getText().length());
                clearIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    private void submitRename() {
        // Trimming makes a name of only spaces get the prompt toast; "  Lamp " is sent as "Lamp".
        final String deviceName = deviceNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(deviceName)) {
            Toast.makeText(context, R.string.enter_device_name, Toast.LENGTH_SHORT).show();
        } else {
            String deviceCode = BindStore.getLastDevice(this);
            // With no last device stored, nothing is sent and no message is shown.
            if (!TextUtils.isEmpty(deviceCode)) {
                AirApi.updateDeviceInfo(deviceCode, deviceName, new ApiCallback<UpdateDeviceInfoRsp>() {
                    @Override
                    public void onSuccess(Call call, UpdateDeviceInfoRsp result) {
                        // Only code "0" counts as success. A result whose toastHasShown() is true
                        // gets no further toast, and a null result shows nothing.
                        if (result != null && TextUtils.equals(result.code, "0")) {
                            Toast.makeText(context, context.getString(R.string.update_deviceinfo_success), Toast.LENGTH_SHORT).show();
                            Intent data = new Intent();
                            data.putExtra("_name", deviceName);
                            // The caller receives result code 0, with the new name in the same
                            // "_name" extra this screen reads on start.
                            setResult(0, data);
                            finish();
                        } else if (result != null&&!result.toastHasShown()) {
                            Toast.makeText(context, context.getString(R.string.update_deviceinfo_fail), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call call, Exception error) {
                        Toast.makeText(context, context.getString(R.string.update_deviceinfo_fail), Toast.LENGTH_SHORT).show();
                        // The network error is only logged; the screen stays open so the user can
                        // retry.
                        Logger.d(TAG, "onFailure()...", error);
                    }
                });
            }
        }
    }

    private int getLayoutId() {
        return R.layout.activity_change_device_name;
    }

    @Override
    public void finish() {
        if (deviceNameEdit != null) {
            KeyboardUtils.hideKeyboard(deviceNameEdit);
        }
        super.finish();
    }

}
