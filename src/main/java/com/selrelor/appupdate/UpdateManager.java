/*
 * A process-wide singleton that decides whether a finished download should be offered as an update
 * and, if so, shows the dialog and launches the installer. showUpdatePrompt checks that the
 * download exists and carries this app's package name and signatures, that the config has update
 * content, and that the APK's versionCode is above the installed one. From a non-Activity context
 * it starts AppUpdateActivity, which calls back with itself. The context stored on the first
 * getInstance call is used for download lookups and installs; the caller's context parses packages
 * and hosts the dialog.
 */
package com.selrelor.appupdate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.selrelor.appupdate.bean.AppUpdateConfigRsp;

import java.io.File;
import java.util.Arrays;

public class UpdateManager {
    private static UpdateManager instance = null;
    private Context context = null;
    //未更新前的版本号
    private int currentVersionCode;
    private boolean promptEnabled = true;

    private UpdateManager() {
    }

    public void setContext(Context context) {
        this.context = context;
        try {
            currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("UpdateManager", "", e);
        }
    }

    /**
     * Only the first call's context is kept; later calls ignore their argument.
     */
    public static synchronized UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager();
            instance.setContext(context);
        }
        return instance;
    }


    /**
     * 删除旧的安卓安装包文件
     *
     * @param path
     * @param context
     */
    private void deleteOldApks(final String path, final Context context) {
        // Without a directory separator there is no folder to scan.
        if (path == null
                || path.lastIndexOf(File.separator) == -1 || context == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Each call scans on a new thread, in the folder that holds the downloaded file.
                File parentFile = new File(path.substring(0, path.lastIndexOf(File.separator)));
                if (parentFile.isDirectory()) {
                    File[] files = parentFile.listFiles();
                    if (files != null && files.length > 0) {
                        try {
                            // A file is a candidate if its absolute path contains a fixed prefix
                            // or ends in .apk in any letter case; it is deleted when its parsed
                            // versionCode is at or below the installed one. Example: installed 12,
                            // APKs at 11, 12 and 13: the first two are deleted.
                            for (File file : files) {
                                //非安卓安装包文件
                                if (file == null || file.isDirectory()
                                        || !(file.getAbsolutePath().contains("jumeiyoupin_")
                                        || file.getAbsolutePath().toLowerCase().endsWith(".apk"))) {
                                    continue;
                                }
                                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file
                                        .getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                                if (info != null) {
                                    //删除旧安装包文件
                                    if (info.versionCode <= currentVersionCode) {
                                        file.delete();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    private static void finishActivity(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private String getDownloadedVersion(AppUpdateConfigRsp updateConfig, Context context) {
        String downloadVersion = "";
        // The download is looked up with the stored context and parsed with the caller's; the
        // result is an empty string if the file is missing, unreadable or unparseable.
        File file = DownLoadBroadcastReceiver.getDownloadedFile(this.context, updateConfig.mDownloadId);
        if (file != null && file.exists() && file.canRead() && context != null) {
            String filePath = file.getAbsolutePath();
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                downloadVersion = info.versionName;
            }
        }
        return downloadVersion;
    }

    public void saveRecentVersion(AppUpdateConfigRsp updateConfig, Context context) {
        String downloadVersion = getDownloadedVersion(updateConfig, context);
        // The key is rewritten on every call, so a failed lookup replaces an earlier version with
        // an empty string.
        this.context.getSharedPreferences("downloadplato", 0).edit().putString("recent_down_apk_version", downloadVersion).apply();
    }

    /**
     * 显示更新提示
     *
     * @param updateToken 更新标识，作为sp中记录是否已提示的key
     * @param sp          SharedPreferences
     * @param updateConfig 更新配置
     * @param context 调用者的context，为Activity时才直接显示更新提示框
     */
    public boolean showUpdatePrompt(final String updateToken, final SharedPreferences sp,
                                    final AppUpdateConfigRsp updateConfig, final Context context) {
        //如果接口不返回update_rsp或者其他必要字段，则不做后续处理
        if(updateConfig == null || updateConfig.mDownloadId == -1 || !verifyDownload(updateConfig.mDownloadId, context)) {
            return false;
        }
        //update，更新内容必要字段
        if (context == null || !updateConfig.hasValidUpdate() || sp == null || updateToken == null) {
            return false;
        }
        //已下载好的新安装包版本号没比现在的版本号高，则不需要更新
        if (isNotNewerThanInstalled(updateConfig, context)) {
            return false;
        }
        // Only an Activity context gets the dialog; AppUpdateActivity calls back here with itself,
        // and false is returned because nothing was shown yet.
        if (!(context instanceof Activity)) {
            Intent intent = new Intent(context, AppUpdateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.d("huidu","doUpdatePrompt context is not activity");
            return false;
        }
        final long downloadId = updateConfig.mDownloadId;

        final UpdateDialog dialog = new UpdateDialog(context);
        dialog.setTitleText(updateConfig.getUpdateTitle())
                .setContentText(updateConfig.getUpdateContent())
                .setConfirmButton(context.getResources().getString(AppResources.StringRes.update), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm records the version, launches the installer for the same
                        // download id, then closes the dialog and the hosting activity.
                        saveRecentVersion(updateConfig, context);
                        installUpdate(downloadId);
                        dialog.dismiss();
                        finishActivity(context);
                    }
                })
                .setCancelButton(context.getResources().getString(updateConfig.isForceUpdate() ? AppResources.StringRes.exit : AppResources.StringRes.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finishActivity(context);
                        // For a forced update this button reads exit, and pressing it sets the
                        // token's flag back to false after the show recorded true.
                        if (updateConfig.isForceUpdate()) {
                            sp.edit().putBoolean(updateToken, false).apply();
                        }
                    }
                })
                .setContentGravity(Gravity.LEFT)
                .show();
        // Called after show, this turns off the outside-touch dismissal set in the dialog's
        // constructor.
        dialog.setCanceledOnTouchOutside(false);//点击对话框外面时不关闭

        //记录已显示更新提示
        sp.edit().putBoolean(updateToken, true).apply();
        return true;
    }

    /**
     * 已下载好的新安装包的版本号没比现在的版本号高，则不需要更新
     *
     * @param updateConfig
     * @param context
     * @return
     */
    private boolean isNotNewerThanInstalled(AppUpdateConfigRsp updateConfig, Context context) {
        // Starts at true, so a missing, unreadable or unparseable file counts as not newer and
        // blocks the prompt. Example: installed 12 and downloaded 13 gives false; downloaded 12
        // gives true.
        boolean isNotNewer = true;
        File file = DownLoadBroadcastReceiver.getDownloadedFile(this.context, updateConfig.mDownloadId);
        if (file != null && file.exists() && file.canRead() && context != null) {
            String filePath = file.getAbsolutePath();
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            if (info != null && info.versionCode > this.currentVersionCode) {
                isNotNewer = false;
            }
        }
        return isNotNewer;
    }

    /**
     * 安装
     *
     * @param downloadId
     */
    public void installUpdate(long downloadId) {
        // The installer is launched only for a found file that passes the package and signature
        // check; otherwise the call does nothing.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        File file = DownLoadBroadcastReceiver.getDownloadedFile(context, downloadId);
        if (file != null && matchesInstalledPackage(file)) {
            intent.setData(Uri.fromFile(file));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("installUpdate", "", e);
            }
        }
    }


    /**
     * Starts the background cleanup of older APKs beside the download before checking existence;
     * returns true only for an existing file whose package and signatures match the installed app.
     */
    private boolean verifyDownload(long downloadId, Context context) {
        boolean exists = false;
        File file = DownLoadBroadcastReceiver.getDownloadedFile(this.context, downloadId);
        if (file != null) {
            deleteOldApks(file.getAbsolutePath(), context);
            exists = file.exists() && matchesInstalledPackage(file);
        }
        return exists;
    }

    private boolean matchesInstalledPackage(File file) {
        try {
            PackageManager pm = context.getPackageManager();
            // Both sides are read with GET_SIGNATURES. The archive must name this app's package
            // and carry signatures, and Arrays.equals compares element by element, so count and
            // order must match.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            // Any failure, including a failed package lookup, counts as no match.
            Log.e("matchesInstalledPackage", "", e);
            return false;
        }
    }
}
