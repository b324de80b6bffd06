/*
 * Checks that the request signer keeps its token across a restart, and that requests sent before
 * any token exists still succeed. startSigner replaces the object in TokenSigner's private static
 * instance field with one made by the private Context constructor, as a new process would create
 * it. The server's count of issued sign tokens shows whether a token was fetched.
 */
package com.selrelor.airfilter.token;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.selrelor.airfilter.Backend;
import com.selrelor.airfilter.Backend.Reply;
import com.selrelor.airfilter.airapi.AirApi;
import com.selrelor.airfilter.airapi.bean.user.GetSMSIdentifyCodeRsp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TokenStateTest {

    /** A new process's signer, on this run's application, as getInstance makes it at start. */
    private static void startSigner(Application app) throws Exception {
        Constructor<TokenSigner> start = TokenSigner.class.getDeclaredConstructor(Context.class);
        start.setAccessible(true);
        Field instance = TokenSigner.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null.
        instance.set(null, start.newInstance(app));
    }

    @Test
    public void aRestartedSignerSignsWithItsSavedTokenWithoutFetchingAnother() throws Exception {
        BackendServer server = Backend.server();
        Application app = RuntimeEnvironment.getApplication();
        startSigner(app);
        int before = server.signTokensIssued();
        TokenSigner.getInstance(app).fetchToken();
        Backend.until(() -> server.signTokensIssued() > before);
        // Lets any work following the fetch settle before the issued count is recorded.
        Backend.idle(300);
        int issued = server.signTokensIssued();

        // The process starts again: the new signer loads the state the first one saved.
        startSigner(app);
        // The empty body makes an anonymous subclass, which keeps GetSMSIdentifyCodeRsp as its
        // type argument at runtime.
        Reply<GetSMSIdentifyCodeRsp> sms = new Reply<GetSMSIdentifyCodeRsp>() {};
        AirApi.sendSmsIdentifyCode("13900000001", "", sms);
        assertEquals("0", sms.await().result.code);
        // An unchanged count means the request was signed with the loaded token and no new one was
        // fetched.
        assertEquals(issued, server.signTokensIssued());
    }

    @Test
    public void requestsMadeWhileTheTokenIsFetchedWaitForIt() throws Exception {
        Backend.server();
        startSigner(RuntimeEnvironment.getApplication());
        Reply<GetSMSIdentifyCodeRsp> first = new Reply<GetSMSIdentifyCodeRsp>() {};
        Reply<GetSMSIdentifyCodeRsp> second = new Reply<GetSMSIdentifyCodeRsp>() {};
        // Both requests go out on a fresh signer with no token yet, and both must come back with
        // code "0".
        AirApi.sendSmsIdentifyCode("13900000002", "", first);
        AirApi.sendSmsIdentifyCode("13900000003", "", second);
        assertEquals("0", first.await().result.code);
        assertEquals("0", second.await().result.code);
    }
}
