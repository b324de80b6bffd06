/*
 * A test screen, built in code, that binds a virtual device using the did typed into a text field.
 * A click passes the did to AirFilterManager and to AirApi.bindDevice along with fixed product and
 * name values. If the reply carries data, the returned jm_did is saved through BindStore and
 * HomeActivity is opened. If the call fails or the data is null, the error is logged and shown in
 * a toast, and the screen stays open.
 */
package com.selrelor.airfilter.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selrelor.airfilter.BaseActivity;
import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.device.BindDeviceRsp;
import com.selrelor.airfilter.device.BindStore;
import com.selrelor.airfilter.home.HomeActivity;
import com.selrelor.airfilter.http.callback.ApiCallback;
import com.selrelor.airfilter.manager.AirFilterManager;
import com.selrelor.airfilter.util.log.Logger;

import okhttp3.Call;

public class TempBindDeviceActivity extends BaseActivity {

    /**
     * Outcome of the latest bind reply: true only after a reply with non-null data, false after a
     * failure or empty data.
     */
    private boolean bound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        final EditText input = new EditText(this);
        input.setHint("请输入虚拟设备的did");

        final Button button = new Button(this);
        button.setText("绑定设备");

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        layout.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is not rejected, so an empty string is sent as the did.
                String did = input.getText().toString();
                AirFilterManager.getInstance().bindDevice(did, "123456", "虚拟设备");
                AirApi.bindDevice("air_purifier_1", "virtual:site", did, "虚拟设备", "1", new ApiCallback<BindDeviceRsp>() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        String result = "bind device fail, onFailure: " + e;
                        Logger.log("TempBindDeviceActivity", result);
                        showToast(result);
                        bound = false;
                    }

                    @Override
                    public void onSuccess(Call call, BindDeviceRsp response) {
                        // A call can succeed yet carry no data; that case counts as a failed bind.
                        if (response.data != null) {
                            String result = "bind device success, get jm_did: " + response.data.jm_did;
                            bound = true;
                            Logger.log("TempBindDeviceActivity", result);
                            showToast(result);
                            // The jm_did returned by the server, not the typed did, is stored as
                            // the last device.
                            BindStore.saveLastDevice(TempBindDeviceActivity.this, response.data.jm_did);

                            Intent intent = new Intent(TempBindDeviceActivity.this, HomeActivity.class);
                            // bound was set to true just above, so in this branch the extra
                            // HomeActivity receives is always true.
                            intent.putExtra("SearchDeviceActivity_KEY_BOUNDED_DEVICE_RESULT", bound);
                            startActivity(intent);
                        } else {
                            Logger.log("TempBindDeviceActivity", "bind device fail, response.data is null");
                            showToast("bind device fail, response.data is null");
                            bound = false;
                        }
                    }
                });
            }
        });
        setContentView(layout);
    }

    private void showToast(String str) {
        // Concatenating with an empty string turns a null message into the text "null" instead of
        // passing null to makeText.
        Toast.makeText(context, "" + str, Toast.LENGTH_SHORT).show();
    }
}
