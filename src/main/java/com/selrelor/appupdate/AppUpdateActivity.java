/*
 * A screen with no layout of its own that reads the saved update response from the downloadplato
 * preferences, parses it with fastjson and asks UpdateManager to show the update dialog over it.
 * It finishes at once when no response is saved, parsing fails or no prompt is shown.
 */
package com.selrelor.appupdate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.selrelor.appupdate.bean.AppUpdateConfigRsp;

public class AppUpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkUpdate();
    }

    public void checkUpdate(){
            SharedPreferences sp = getApplication().getSharedPreferences("downloadplato", 0);
            String updateConfig = sp.getString("update_rsp", "");
            if (TextUtils.isEmpty(updateConfig)){
                finish();
                return;
            }
            try {
                AppUpdateConfigRsp config = JSON.parseObject(updateConfig, AppUpdateConfigRsp.class);
                // Passing this activity matters, since showUpdatePrompt builds the dialog only for
                // an Activity context and the dialog's buttons finish it.
                if (!UpdateManager.getInstance(this).showUpdatePrompt(config.getUpdateToken(), sp, config, this)){
                    finish();
                }
                Log.d("huidu","HuiduUpdateActivity showprompt");
            }catch (Exception e) {
                e.printStackTrace();
                // A config that can't be read or shown leaves nothing on this screen.
                finish();
            }
    }
}
