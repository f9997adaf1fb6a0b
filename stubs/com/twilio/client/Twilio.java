/*
 * Stand-in for the voice SDK's entry point (com.twilio.client): the SDK and its cloud are not
 * served by any registry. Only the members the app calls; devices live in this process (Device).
 */
package com.twilio.client;

import android.content.Context;

public class Twilio {

    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    static Context context;
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context appContext, InitListener listener) {
        context = appContext.getApplicationContext();
        initialized = true;
        listener.onInitialized();
    }

    public static void shutdown() {
        initialized = false;
    }

    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        return new Device(capabilityToken, listener);
    }
}
