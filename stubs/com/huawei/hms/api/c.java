package com.huawei.hms.api;

import android.content.Context;

/**
 * Stand-in for the Huawei mobile services client (not served here; no Huawei services on this
 * host), under the single-letter names the code calls: a() connects, b() disconnects, c() tells
 * whether it is connected. Connecting reports to the connection callbacks at once.
 */
public class c {

    private b connectionCallbacks;
    private boolean connected;

    public void a() {
        connected = true;
        if (connectionCallbacks != null) {
            connectionCallbacks.a();
        }
    }

    public void b() {
        connected = false;
        if (connectionCallbacks != null) {
            connectionCallbacks.a(1);
        }
    }

    public boolean c() {
        return connected;
    }

    /** Connection callbacks: a() when connected, a(int) when suspended with its cause. */
    public interface b {
        void a();

        void a(int cause);
    }

    /** Told when a connection fails. */
    public interface c_2 {
        void a(com.huawei.hms.api.b result);
    }

    /** Builds a client. */
    public static class a {
        private final c client = new c();

        public a(Context context) {
        }

        public a a(b callbacks) {
            client.connectionCallbacks = callbacks;
            return this;
        }

        public a a(c_2 listener) {
            return this;
        }

        public c a() {
            return client;
        }
    }
}
