package com.selrelor.airfilter.token;

import android.content.Context;

/**
 * @desc: 工厂模式
 */
public final class SignerFactory {

    /**
     * 创建签名机(TokenSigner)
     *
     * @param context {@link Context}
     * @return {@link TokenSigner}
     */
    public static RequestEnqueuer create(Context context) {
        // Always returns the same TokenSigner singleton; the context only matters on first
        // creation.
        return TokenSigner.getInstance(context);
    }

}
