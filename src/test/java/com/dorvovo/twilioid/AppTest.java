package com.dorvovo.twilioid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Plays the system's part that Robolectric leaves out: runs TwilioService, hands its binder to
 * bindService, delivers the intents the app starts it with, and waits for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    Backend backend;
    ServiceController<TwilioService> service;
    ActivityController<Home> home;
    Peer peer;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        Global.isService_running = false;
        Global.available.clear();
    }

    @After
    public void tearDownApp() {
        if (home != null) {
            home.pause();
        }
        if (peer != null) {
            peer.device.release();
        }
        if (service != null) {
            service.get().onStartCommand(new Intent(app, TwilioService.class).putExtra("status", "stop"), 0, 1);
        }
        if (backend != null) {
            backend.stop();
        }
    }

    void startBackend() throws Exception {
        backend = Backend.start();
    }

    /** Stores what Welcome and Conf store after a good sign-in. */
    void signedIn(String code, String id) {
        prefs("codestore").edit().putString("Codekey", code).commit();
        prefs("idstore").edit().putString("Myid", id).commit();
        prefs("namestore").edit().putString("Myname", "extn" + id).commit();
        prefs("country_code").edit().putString("Countrycode", "1").commit();
    }

    android.content.SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Creates TwilioService as the system would and lets bindService reach it. */
    TwilioService service() {
        if (service == null) {
            service = Robolectric.buildService(TwilioService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, TwilioService.class), service.get().onBind(null));
        }
        return service.get();
    }

    /** Delivers the start intents the app has sent to TwilioService. */
    void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (TwilioService.class.getName().equals(intent.getComponent().getClassName())) {
                service().onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Starts the service and waits until its voice device is online. */
    TwilioService online(String code, String id) {
        signedIn(code, id);
        service().onStartCommand(new Intent("com.example.android.apis.FOREGROUND"), 0, 1);
        waitFor(() -> service.get().isdeviceonline() == Callstatus.PHONE_ONLINE);
        return service.get();
    }

    String homeStatus() {
        return ((TextView) home.get().findViewById(R.id.TV_currentstatus)).getText().toString();
    }

    /** Runs the main looper (and the services) until the condition holds, for at most 20 s. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next activity the app started, passing over the system's permission dialogs. */
    Intent nextStarted() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()));
        return started;
    }

    /** The next activity started from the app, or fails. */
    Intent next(Class<? extends Activity> expected) {
        Intent started = nextStarted();
        assertTrue("expected " + expected.getSimpleName() + ", got " + started,
                started != null && expected.getName().equals(started.getComponent().getClassName()));
        return started;
    }
}
