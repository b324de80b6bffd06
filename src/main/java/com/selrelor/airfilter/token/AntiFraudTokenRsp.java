package com.selrelor.airfilter.token;

import com.selrelor.airfilter.NoProguard;
import com.selrelor.airfilter.http.bean.BaseRsp;

import java.io.Serializable;

/**
 * 防作弊 Token 接口返回
 */
public class AntiFraudTokenRsp extends BaseRsp {

    public DataBean data;

    public static class DataBean implements NoProguard {

        public TokenBean token;

        /**
         * Field names match the server JSON keys; NoProguard keeps them from being renamed.
         * Serializable, as TokenSigner saves it through ObjectSerializer.
         */
        public static class TokenBean implements NoProguard, Serializable {
            public int tk_id;
            public String token;
            public int expire;
            public int time;
            /**
             * TokenSigner compares expire_time, in seconds, against the age of the last sync.
             */
            public int expire_time;

            /**
             * Used as the key when decrypting token.
             */
            public String anti_device_id;
        }
    }

}
