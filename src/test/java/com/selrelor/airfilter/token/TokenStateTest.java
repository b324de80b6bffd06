package com.selrelor.airfilter.token;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenStateTest {

    @Test
    public void theSignerTokenSurvivesItsSavedForm() {
        AntiFraudTokenRsp.DataBean.TokenBean token = new AntiFraudTokenRsp.DataBean.TokenBean();
        token.tk_id = 7;
        token.token = "c2VjcmV0";
        token.expire_time = 1800000000;
        token.anti_device_id = "key-0001";
        AntiFraudTokenRsp.DataBean.TokenBean saved =
                (AntiFraudTokenRsp.DataBean.TokenBean) ObjectSerializer.deserialize(ObjectSerializer.serialize(token));
        assertEquals(7, saved.tk_id);
        assertEquals("c2VjcmV0", saved.token);
        assertEquals(1800000000, saved.expire_time);
        assertEquals("key-0001", saved.anti_device_id);
    }
}
