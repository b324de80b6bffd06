/*
 * Receives a download broadcast that carries a DownloadManager id, records the version of the APK
 * named by the saved update response, and opens AppUpdateActivity when the broadcast's id equals
 * the id stored in that response. The static getDownloadedFile turns a download id into a local
 * File, and UpdateManager uses it to find, check and install the package.
 */
package com.selrelor.appupdate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.selrelor.appupdate.bean.AppUpdateConfigRsp;

import java.io.File;

public class DownLoadBroadcastReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is used when the extra is absent, the same value getDownloadedFile treats as no
        // download.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        SharedPreferences sp = context.getSharedPreferences("downloadplato", 0);
        String updateConfig = sp.getString("update_rsp", "");

        if (TextUtils.isEmpty(updateConfig)){
            return;
        }
        try {
            AppUpdateConfigRsp config = JSON.parseObject(updateConfig, AppUpdateConfigRsp.class);
            UpdateManager updateManager = UpdateManager.getInstance(context);
            // The version is saved for every broadcast that gets this far, whether or not the id
            // matches, and is an empty string when the downloaded file can't be found or parsed.
            updateManager.saveRecentVersion(config,context);
            Log.d("huidu","mDownloadId="+config.mDownloadId);
            Log.d("huidu","myDwonloadID="+downloadId);
            if (config.mDownloadId == downloadId){
                Log.d("huidu","DownLoadBroadcastReceiver startacticity");
                Intent start = new Intent(context,AppUpdateActivity.class);
                start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(start);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 获取下载文件
     *
     * @param context mContext
     * @param id      下载id
     * @return 已下载完成的文件，没有则为null
     */
    public static File getDownloadedFile(Context context, long id) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (id != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            // Filtering on STATUS_SUCCESSFUL means a download that is still running, paused or
            // failed yields no row, so the result is null.
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            File downloadedFile = null;
            try {
                Cursor cursor = downloadManager.query(query);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String uri =
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (!TextUtils.isEmpty(uri)) {
                            // The path part of the stored local URI becomes the File; whether it
                            // exists is not checked here.
                            downloadedFile = new File(Uri.parse(uri).getPath());
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                // Any query or cursor error is logged, and downloadedFile is still null unless it
                // was already set.
                e.printStackTrace();
            }
            return downloadedFile;
        }
        return null;
    }
}
