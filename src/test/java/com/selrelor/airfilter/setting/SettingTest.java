/*
 * Opens the settings screen through the push URL router, as a push message or page link would,
 * then checks four things: its title, the push switch's text toggling, the screen and title each
 * row opens, and the exit button's toast. JUnit builds a new test object for each test, so each
 * test gets its own freshly opened settings activity.
 */
package com.selrelor.airfilter.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.selrelor.airfilter.Backend;
import com.selrelor.airfilter.R;
import com.selrelor.airfilter.push.PushUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    /**
     * Runs as a field initialiser, once per test instance.
     */
    private final SettingActivity settings = opened();

    /** The settings screen, opened by its URL as a push message or a page link opens it. */
    private static SettingActivity opened() {
        Application app = RuntimeEnvironment.getApplication();
        // The settings URL is routed to SettingActivity; the intent it starts is checked and then
        // used to build the activity.
        PushUtils.openPushUrl(app, "reemake://page/setting");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @Test
    public void thePushSwitchTogglesBothWays() {
        TextView push = (TextView) settings.findViewById(R.id.tvPushSwitch);
        assertEquals(settings.getString(R.string.setting), Backend.title(settings));
        // The switch starts on its first label, and each click flips the text.
        assertEquals("开", push.getText().toString());
        push.performClick();
        assertEquals("关", push.getText().toString());
        push.performClick();
        assertEquals("开", push.getText().toString());
    }

    private void opens(int row, Class<? extends Activity> screen, int title) {
        // Clicks a row, takes the intent it starts, builds that screen and compares its title with
        // the given string resource.
        settings.findViewById(row).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(settings.getString(title), Backend.title(opened));
    }

    @Test
    public void eachRowOpensItsScreenWithItsTitle() {
        opens(R.id.llIssue, IssueActivity.class, R.string.issue);
        opens(R.id.llFeedback, FeedbackActivity.class, R.string.feedback);
        opens(R.id.llAboutUs, AboutUsActivity.class, R.string.about_us);
    }

    @Test
    public void theExitButtonToasts() {
        settings.findViewById(R.id.btnExit).performClick();
        assertEquals("退出登录", ShadowToast.getTextOfLatestToast());
    }
}
