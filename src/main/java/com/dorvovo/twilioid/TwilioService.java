/*
 * Runs the voice device as a foreground service and is the place bound screens go to place,
 * answer, reject and end calls. onStartCommand routes each start intent. A stop request tears the
 * device down. An intent carrying an incoming Connection is kept and passed to the Receivecall
 * screen. The foreground action builds the device on first start, or reinitialises the one already
 * running. The current device lives in the volatile field phone, which a background health-check
 * thread watches, so clearing or replacing phone ends that thread; the call methods read phone
 * once into a local so a concurrent stop cannot clear it halfway through.
 */
package com.dorvovo.twilioid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.twilio.client.Connection;
import com.twilio.client.Device;

/**
 * Foreground service that keeps the voice device (twiliodevice) up and places, answers and ends
 * calls for the screens bound to it. Start intents: the FOREGROUND action starts it or, while it
 * runs, renews the device; the extra "status"="stop" stops it; the device's incoming-call intent
 * carries the call under Device.EXTRA_CONNECTION.
 */
public class TwilioService extends Service {

    String THISFILE = "TwilioService";
    /**
     * Only intents with this action start or renew the device; the boot receiver sends the same
     * action.
     */
    String foregroundaction = "com.example.android.apis.FOREGROUND";
    /**
     * The channel is created on Android O and later before startForeground posts its notification
     * under this id.
     */
    String channelid = "twilioid_service";
    private final IBinder binder = new LocalBinder();
    /**
     * volatile because the health-check thread reads it in its loop condition while the main
     * thread sets or clears it; null means no device is running.
     */
    volatile twiliodevice phone;
    /**
     * The latest incoming call, kept so acceptcall, rejectcall, disconnect_incoming and senddtmf
     * can act on it after Receivecall opens; reject and disconnect_incoming clear it, accept does
     * not.
     */
    Connection incomingconnection;

    /**
     * Returned by onBind, so bound screens in this process get the service instance directly and
     * call its methods.
     */
    public class LocalBinder extends Binder {
        TwilioService getService() {
            return TwilioService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Global.version is set on create; if the package cannot be found, this only logs and
            // leaves the value unchanged.
            Global.version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(THISFILE, "no version " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Connection connection = intent.getParcelableExtra(Device.EXTRA_CONNECTION);
        // Order matters: a stop request wins over anything else the intent carries, and an
        // incoming connection wins over the foreground action, so a ring never reinitialises the
        // device.
        if ("stop".equals(intent.getStringExtra("status"))) {
            stopdevice();
        } else if (connection != null) {
            incomingcall(connection);
        } else if (foregroundaction.equals(intent.getAction())) {
            if (phone == null) {
                startdevice();
            } else {
                // A repeated foreground start keeps the same device instance, so no second
                // health-check thread is started.
                phone.reinitdevice();
            }
        }
        // With START_NOT_STICKY the system does not restart a killed service by itself; the boot
        // receiver or a screen has to start it again.
        return START_NOT_STICKY;
    }

    private void startdevice() {
        Log.v(THISFILE, "starting device");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelid, "Twilioid", NotificationManager.IMPORTANCE_LOW));
        }
        // The service goes foreground under notification id 2 before the device is built, so it is
        // already foreground while the device starts up.
        startForeground(2, new NotificationCompat.Builder(this, channelid)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle("Twilioid")
                .setContentText("Ready for calls")
                .build());
        Global.isService_running = true;
        // The health-check thread compares phone to this local device, so stopdevice setting phone
        // to null, or a later device replacing it, ends the loop after the current check.
        final twiliodevice device = new twiliodevice(this);
        phone = device;
        // healthcheck() waits 5 s after each check, so this loop checks every 5 s until stopped.
        new Thread(new Runnable() {
            public void run() {
                while (phone == device) {
                    device.healthcheck();
                }
            }
        }).start();
    }

    private void stopdevice() {
        Log.v(THISFILE, "stopping device");
        twiliodevice device = phone;
        // phone is cleared before cleanup so the health-check loop exits and concurrent callers
        // see no device rather than one being torn down.
        phone = null;
        if (device != null) {
            device.cleanup();
            device.shutdown();
        }
        Global.isService_running = false;
        stopForeground(true);
        stopSelf();
    }

    private void incomingcall(Connection connection) {
        // A newer incoming call replaces any earlier one held here.
        incomingconnection = connection;
        connection.setConnectionListener(new myconnectionlistener(this));
        String callerid = connection.getParameters().get("From");
        Log.v(THISFILE, "incoming call from " + callerid);
        // commit writes the caller id synchronously, so it is stored before Receivecall starts.
        getSharedPreferences("call_no", MODE_PRIVATE).edit().putString("call_number", callerid).commit();
        Intent intent = new Intent(this, Receivecall.class);
        intent.putExtra("phonenumber", callerid);
        // NEW_TASK is required because a Service context has no activity task to start into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public Integer isdeviceonline() {
        // The internet check comes first, so with no network the result is NOT_CONNECTED_INTERNET
        // whatever the device state.
        if (!new ConnectedToInternet(this).getInternetStatus()) {
            return Callstatus.NOT_CONNECTED_INTERNET;
        }
        twiliodevice device = phone;
        if (device != null) {
            // State 1 maps to PHONE_ONLINE and 2 to PHONE_BUSY; any other value, or no device at
            // all, falls through to PHONE_OFFLINE.
            Integer state = device.deviceoffline();
            if (state == 1) {
                return Callstatus.PHONE_ONLINE;
            } else if (state == 2) {
                return Callstatus.PHONE_BUSY;
            }
        }
        return Callstatus.PHONE_OFFLINE;
    }

    public Integer makecall(String number, String type) {
        twiliodevice device = phone;
        // There is no internet check here, and no device counts as state 0; only states 0 and 2
        // refuse the call, and any other state goes on to connect.
        Integer state = device == null ? 0 : device.deviceoffline();
        if (state == 0) {
            return Callstatus.PHONE_OFFLINE;
        }
        if (state == 2) {
            return Callstatus.PHONE_BUSY;
        }
        // connect returning 1 means connected; any other value yields NOT_CONNECTED.
        if (device.connect(number, type) == 1) {
            return Callstatus.CALL_CONNECTED;
        }
        return Callstatus.NOT_CONNECTED;
    }

    public Integer disconnect() {
        twiliodevice device = phone;
        if (device != null) {
            device.disconnect();
        }
        // Returns 1 whether or not a device or call existed.
        return 1;
    }

    public Integer disconnect_incoming() {
        if (incomingconnection != null) {
            incomingconnection.disconnect();
            incomingconnection = null;
        }
        return 1;
    }

    public void acceptcall() {
        if (incomingconnection == null) {
            return;
        }
        incomingconnection.accept();
        // The accepted call stays in incomingconnection, so senddtmf and disconnect_incoming can
        // still reach it.
        String callerid = incomingconnection.getParameters().get("From");
        Intent intent = new Intent(this, Calling.class);
        intent.putExtra("callerid", callerid);
        intent.putExtra("callername", CallActivity.getName(this, callerid));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void rejectcall() {
        if (incomingconnection != null) {
            incomingconnection.reject();
            incomingconnection = null;
        }
    }

    /** Tones go to the outgoing call while there is one, else to the kept incoming call. */
    public void senddtmf(String digits) {
        twiliodevice device = phone;
        // phone is read once so the device cannot become null between the two checks.
        Connection call = device != null && device.connection != null ? device.connection : incomingconnection;
        if (call != null) {
            call.sendDigits(digits);
        }
    }
}
