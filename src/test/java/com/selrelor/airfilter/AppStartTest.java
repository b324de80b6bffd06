/*
 * Robolectric tests of app start. The launcher intent must name SplashActivity, which finishes and
 * opens LoginActivity. One test checks that back finishes the login screen, both at start and
 * after logging out from Home. The other stores a token first and expects login to finish at once
 * and open Home. @After clears the stored tokens, so each test starts logged out.
 */
package com.selrelor.airfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.selrelor.airfilter.account.LoginActivity;
import com.selrelor.airfilter.home.HomeActivity;
import com.selrelor.airfilter.home.SplashActivity;
import com.selrelor.airfilter.http.AirHttpManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void logOut() {
        AirHttpManager.getInstance().clearTokens();
    }

    private Intent launchSplash() {
        // Robolectric must have created the manifest's application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Splash finishes itself during setup, and the next activity it starts must be login.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void startShowsLoginAndBackExits() {
        Activity login = Robolectric.buildActivity(LoginActivity.class, launchSplash()).setup().get();
        assertNotNull(login.findViewById(R.id.btnSubmit));
        assertTrue(!login.isFinishing());

        back(login);
        assertTrue(login.isFinishing());

        // The login screen that log out opens leaves the app with back too, after Home is gone.
        Backend.logIn();
        // Home is built after a real login through the backend replacement, so it has a session.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Backend.until runs the looper until the left title text is shown, then that text is
        // clicked to open the dialog.
        Backend.until(() -> home.get().findViewById(R.id.tvLeftText).isShown());
        home.get().findViewById(R.id.tvLeftText).performClick();
        Backend.clickRow(ShadowDialog.getLatestDialog(), 0);
        // Its next started activity is the login screen that the logout opens.
        Activity again = Robolectric.buildActivity(LoginActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
        // Home is destroyed before back is pressed, so back is tested with Home gone.
        home.pause().stop().destroy();
        back(again);
        assertTrue(again.isFinishing());
    }

    private static void back(Activity screen) {
        // Only the key-down is sent, by calling onKeyDown directly.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void storedTokenGoesStraightHome() {
        // A stored token must be enough to skip login.
        AirHttpManager.getInstance().saveTokens("h.e30.s", "refresh");
        Activity login = Robolectric.buildActivity(LoginActivity.class, launchSplash()).setup().get();
        assertTrue(login.isFinishing());
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home must also finish setup from the intent that login started.
        Robolectric.buildActivity(HomeActivity.class, home).setup();
    }
}
