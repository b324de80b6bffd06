package com.selrelor.airfilter.http.callback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;

/**
 * Receives one API reply on the main thread; T, the reply's class, is read from the subclass's
 * type argument.
 */
public abstract class ApiCallback<T> {

    public abstract void onSuccess(Call call, T result);

    public abstract void onFailure(Call call, Exception error);

    /**
     * An exception goes to onFailure, anything else is the parsed reply.
     */
    @SuppressWarnings("unchecked")
    public void onResult(Call call, Object result) {
        if (result instanceof Exception) {
            onFailure(call, (Exception) result);
        } else {
            // Unchecked cast: a wrong type only shows up when onSuccess uses the result.
            onSuccess(call, (T) result);
        }
    }

    public Type getResponseType() {
        Type superclass = getClass().getGenericSuperclass();
        // Works only for a direct subclass that names T, as new ApiCallback<BaseRsp>(){};
        // otherwise this cast throws.
        return ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }
}
