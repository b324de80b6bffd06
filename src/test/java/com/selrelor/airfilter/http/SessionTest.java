/*
 * Tests how AirHttpManager handles expiring credentials by moving the fake server's clock forward.
 * A stale sign token must be fetched again, and a stale access token refreshed with the request
 * resent. Repeated refusals must clear the tokens. Resuming a screen must refresh a token near
 * expiry or, when refresh is refused, finish the screens and open login. Each test logs in with
 * its own phone number; setup resets the client and teardown resets the clock and tokens.
 */
package com.selrelor.airfilter.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selrelor.airfilter.Backend;
import com.selrelor.airfilter.Backend.Reply;
import com.selrelor.airfilter.account.LoginActivity;
import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.device.GetDeviceByUidRsp;
import com.selrelor.airfilter.airapi.bean.user.GetSMSIdentifyCodeRsp;
import com.selrelor.airfilter.setting.AboutUsActivity;
import com.selrelor.airfilter.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final BackendServer server = Backend.server();
    private final AirHttpManager http = AirHttpManager.getInstance();

    @Before
    public void freshClient() {
        http.reset();
    }

    @After
    public void logOut() {
        server.resetClock();
        AirHttpManager.getInstance().clearTokens();
    }

    private Reply<GetDeviceByUidRsp> listDevices() {
        Reply<GetDeviceByUidRsp> reply = new Reply<GetDeviceByUidRsp>() {};
        AirApi.getDeviceByUid(reply);
        // Blocks until the reply arrives, so each call is one completed request.
        return reply.await();
    }

    @Test
    public void anExpiredSignTokenIsRefetched() {
        Backend.logIn("13800000002");
        int issued = server.signTokensIssued();
        // 25 × 3600 = 90000 s, a day and an hour, so the sign token in hand counts as expired.
        server.advanceClock(25 * 3600);
        Reply<GetSMSIdentifyCodeRsp> refused = new Reply<GetSMSIdentifyCodeRsp>() {};
        AirApi.sendSmsIdentifyCode("13800000003", "", refused);
        Backend.until(() -> server.signTokensIssued() > issued);
        Backend.idle(500);
        // The request that met the expired sign token gets neither result nor error; it only leads
        // to a new sign token being issued.
        assertTrue(refused.error == null && refused.result == null);

        Reply<GetSMSIdentifyCodeRsp> sms = new Reply<GetSMSIdentifyCodeRsp>() {};
        // A second attempt with the new token succeeds, and the server records an SMS code for the
        // number.
        AirApi.sendSmsIdentifyCode("13800000003", "", sms);
        assertEquals("0", sms.await().result.code);
        assertNotNull(server.lastSmsCode("13800000003"));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheRequestResent() {
        Backend.logIn("13800000004");
        String before = http.getAccessToken();
        // One minute past the access token's lifetime the request must still return code 0, with a
        // new token in place.
        server.advanceClock(BackendServer.ACCESS_TTL + 60);
        assertEquals("0", listDevices().result.code);
        assertNotEquals(before, http.getAccessToken());
    }

    @Test
    public void theThirdRefusalInARowClearsTheTokens() {
        Backend.logIn("13800000005");
        server.advanceClock(BackendServer.REFRESH_TTL + 60);
        // Beyond the refresh lifetime, the first two failures keep the token; the third fails with
        // the token-invalid message and clears it.
        assertNotNull(listDevices().error);
        assertNotNull(listDevices().error);
        assertNotEquals("", http.getAccessToken());
        assertEquals("Token 失效", listDevices().error.getMessage());
        assertEquals("", http.getAccessToken());
    }

    @Test
    public void resumeRefreshesATokenAboutToExpire() {
        Backend.logIn("13800000006");
        String before = http.getAccessToken();
        // Twenty minutes before expiry; resuming a screen must then refresh the token, leaving
        // more than an hour of validity.
        server.advanceClock(BackendServer.ACCESS_TTL - 20 * 60);
        listDevices();
        Robolectric.buildActivity(SettingActivity.class).setup();
        Backend.until(() -> !before.equals(http.getAccessToken()));
        assertTrue(http.getAccessTokenExp() > server.now() + 60 * 60);
    }

    @Test
    public void aRefusedRefreshOnResumeFinishesEveryScreenAndOpensLogin() {
        Backend.logIn("13800000007");
        server.advanceClock(BackendServer.REFRESH_TTL + 60);
        listDevices();
        // Settings is only created, never resumed, while About is resumed and its refresh refused;
        // both screens must still finish, and login opens from About.
        Activity settings = Robolectric.buildActivity(SettingActivity.class).create().get();
        Activity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        Backend.until(about::isFinishing);
        assertTrue(settings.isFinishing());
        assertEquals("", http.getAccessToken());
        Intent login = shadowOf(about).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
