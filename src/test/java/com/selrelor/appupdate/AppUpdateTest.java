/*
 * Tests the update prompt that opens when the app's stored download completes. Each test writes a
 * download with download(), completes it with complete(), and builds AppUpdateActivity from
 * whatever intent that started. The archive's package, version and signature decide whether a
 * prompt appears, and the stored isForceUpdate value decides the label of its second button.
 */
package com.selrelor.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

/**
 * Robolectric's package manager can't read an archive, so what the host would report for the
 * downloaded file (package, version, signatures) and the installed app's signatures are set up
 * through its shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private static final Signature SIGNED = new Signature("0102030405");

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    @Before
    public void installedApp() {
        // The installed app carries the same signature the archives get, so the cases differ only
        // in package and version.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{SIGNED};
        // Points the manager at this run's application before each test.
        UpdateManager.getInstance(app).setContext(app);
    }

    /** A finished download of an archive with this package, version and signature. */
    private long download(String packageName, int versionCode, String force) throws IOException {
        // An empty file is enough, because its package info is set through the shadow for its
        // path.
        File apk = File.createTempFile("airfilter_", ".apk", app.getCacheDir());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/app.apk"))
                .setDestinationUri(Uri.fromFile(apk)));
        // Marks the request as finished, so the download reads as successful.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.versionCode = versionCode;
        archive.versionName = "v" + versionCode;
        archive.signatures = new Signature[]{SIGNED};
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // The stored response records the download id in mDownloadId, and commit writes it before
        // any completion broadcast is sent.
        app.getSharedPreferences("downloadplato", 0).edit().putString("update_rsp", new JSONObject()
                .fluentPut("updateTitle", "新版本 1.300")
                .fluentPut("updateContent", "修复问题")
                .fluentPut("updateUrl", "http://127.0.0.1/app.apk")
                .fluentPut("updateToken", "t-" + id)
                .fluentPut("isForceUpdate", force)
                .fluentPut("mDownloadId", id).toJSONString()).commit();
        return id;
    }

    private Intent complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the completion receiver; the returned intent is null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void onlyTheStoredDownloadOpensThePrompt() throws IOException {
        long id = download(app.getPackageName(), 1300, "2");
        // id + 1 is not the stored download, so no screen opens.
        assertNull(complete(id + 1));
        assertEquals(AppUpdateActivity.class.getName(), complete(id).getComponent().getClassName());
    }

    @Test
    public void aNewerDownloadIsPromptedAndInstalled() throws IOException {
        long id = download(app.getPackageName(), 1300, "2");
        AppUpdateActivity activity = Robolectric.buildActivity(AppUpdateActivity.class, complete(id)).setup().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof UpdateDialog);
        assertEquals("新版本 1.300", text(prompt, AppResources.IdRes.jav_custom_dialog_title));
        assertEquals("修复问题", text(prompt, AppResources.IdRes.jav_dialog_content));
        assertEquals("更新", text(prompt, AppResources.IdRes.confirm_button));
        assertEquals("取消", text(prompt, AppResources.IdRes.cancel_button));

        // Confirm starts the installer on the downloaded .apk file and finishes the activity.
        prompt.findViewById(AppResources.IdRes.confirm_button).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertTrue(install.getData().getPath().endsWith(".apk"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aForcedUpdateOffersExitInsteadOfCancel() throws IOException {
        // A force value of "1" changes the second button's label from cancel to exit; the "2" used
        // elsewhere keeps cancel.
        long id = download(app.getPackageName(), 1300, "1");
        Robolectric.buildActivity(AppUpdateActivity.class, complete(id)).setup();
        assertEquals("退出", text(ShadowDialog.getLatestDialog(), AppResources.IdRes.cancel_button));
    }

    @Test
    public void anOlderOrForeignDownloadFinishesWithoutAPrompt() throws IOException {
        // The 1200 archive gets no prompt where 1300 does, and an archive for another package gets
        // none either. In both cases the activity finishes.
        AppUpdateActivity older = Robolectric.buildActivity(AppUpdateActivity.class,
                complete(download(app.getPackageName(), 1200, "2"))).setup().get();
        assertTrue(older.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        AppUpdateActivity foreign = Robolectric.buildActivity(AppUpdateActivity.class,
                complete(download("com.example.other", 1300, "2"))).setup().get();
        assertTrue(foreign.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
