package com.dorvovo.twilioid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts TwilioService after boot. Mypreference and Conf enable or disable this receiver together
 * with the service setting.
 */
public class StartTwilioServiceAtBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent i = new Intent("com.example.android.apis.FOREGROUND");
            i.setClass(context, TwilioService.class);
            context.startService(i);
        }
    }
}
