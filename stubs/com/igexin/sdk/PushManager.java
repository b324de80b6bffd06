package com.igexin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK (not served here; no push server). Starting the service gives
 * this installation a client id, which reaches the intent service registered with
 * registerPushIntentService on the main thread, as the SDK hands it over.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private Class<?> serviceClass;
    private Class<? extends GTIntentService> intentServiceClass;
    private String clientId;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> userServiceClass) {
        serviceClass = userServiceClass;
        deliverClientId(context);
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> userIntentService) {
        intentServiceClass = userIntentService;
        deliverClientId(context);
    }

    private void deliverClientId(final Context context) {
        if (serviceClass == null || intentServiceClass == null) {
            return;
        }
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        final Class<? extends GTIntentService> target = intentServiceClass;
        final String cid = clientId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built with newInstance, the service gets no base context and onCreate never
                    // runs, unlike a service Android starts.
                    target.newInstance().onReceiveClientId(context.getApplicationContext(), cid);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public void stopService(Context context) {
        serviceClass = null;
    }

    public String getClientid(Context context) {
        return serviceClass == null ? null : clientId;
    }

    /**
     * Acknowledges a message; with no server, it is accepted when it names a task and a message.
     */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return taskId != null && messageId != null;
    }
}
