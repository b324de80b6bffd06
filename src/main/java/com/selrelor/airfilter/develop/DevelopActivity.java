/*
 * Builds the developer screen in code: a radio group with one button per name in
 * EnvironmentList.ENVIRONMENTS, then two check boxes. The environment and force-API values go
 * through SettingManager, while the global-debug flag is read and written in the default
 * SharedPreferences, so code that reads any of them must use the same store and key.
 */
package com.selrelor.airfilter.develop;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selrelor.airfilter.BaseActivity;
import com.selrelor.airfilter.http.EnvironmentList;
import com.selrelor.airfilter.storage.SettingManager;

/**
 * Developer settings: the server environment (used from the next start), force-API for device
 * commands, and the global debug log of requests. Each choice is saved at once.
 */
public class DevelopActivity extends BaseActivity {

    public static final String KEY_ENVIRONMENT = "AirEnvironment_KEY_CURRENT_ENVIRONMENT";
    public static final String KEY_FORCE_API = "DevelopActivity_KEY_FORCE_API";
    public static final String KEY_GLOBAL_DEBUG = "AirFilter_KEY_GLOBAL_DEBUG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SettingManager settings = new SettingManager(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        RadioGroup environments = new RadioGroup(this);
        // With nothing saved yet, the ONLINE environment is the one shown as checked.
        String current = settings.getString(KEY_ENVIRONMENT, EnvironmentList.ONLINE);
        for (final String name : EnvironmentList.ENVIRONMENTS) {
            RadioButton button = new RadioButton(this);
            button.setText(name);
            environments.addView(button);
            // The saved choice is restored before the listener is attached, so restoring it writes
            // nothing back.
            button.setChecked(name.equals(current));
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean checked) {
                    // Switching environments fires once for the button losing its check and once
                    // for the new one, and only the new one saves its name.
                    if (checked) {
                        settings.putString(KEY_ENVIRONMENT, name);
                    }
                }
            });
        }
        root.addView(environments);

        CheckBox forceApi = new CheckBox(this);
        forceApi.setText("强制走 API");
        forceApi.setChecked(settings.getBoolean(KEY_FORCE_API, false));
        forceApi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                // Each toggle overwrites the stored flag, so unchecking saves false rather than
                // removing the key.
                settings.putBoolean(KEY_FORCE_API, checked);
            }
        });
        root.addView(forceApi);

        CheckBox globalDebug = new CheckBox(this);
        globalDebug.setText("全局调试");
        // Read from the same default preferences the listener below writes, and off when never
        // set.
        globalDebug.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_GLOBAL_DEBUG, false));
        globalDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                PreferenceManager.getDefaultSharedPreferences(DevelopActivity.this).edit()
                        .putBoolean(KEY_GLOBAL_DEBUG, checked).apply();
            }
        });
        root.addView(globalDebug);

        setContentView(root);
    }
}
