package com.jm.android.jmpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the Getui SDK runs its push connection in; the SDK does the work, so it only stays
 * started.
 */
public class JMGetuiService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system restart the service after it is killed, so the push
        // connection comes back.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
