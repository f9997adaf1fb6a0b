/*
 * Runs Home against the backend. It checks that Home starts the service on launch and keeps a
 * single status poll across pause and resume. It also checks that Home shows a refused token,
 * reports the push token, and routes its buttons according to the device state.
 */
package com.dorvovo.twilioid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.stream.Collectors;

public class HomeTest extends AppTest {
    @Test
    public void startsTheServiceAndShowsTheDeviceOnline() throws Exception {
        startBackend();
        signedIn("demo", "42");
        home = Robolectric.buildActivity(Home.class).setup();
        // Home sends the service its start intent, waitFor delivers it, and the status text
        // becomes Online once the device connects.
        waitFor(() -> "Online".equals(homeStatus()));
        assertEquals("Tip:Twilioid can be disabled from settings.",
                ((TextView) home.get().findViewById(R.id.TV_servicestatus)).getText().toString());
        assertEquals(Callstatus.PHONE_ONLINE, (int) service.get().isdeviceonline());
    }

    @Test
    public void pausingAndResumingKeepsOnePollAndUnbindsOnlyABoundService() throws Exception {
        startBackend();
        signedIn("demo", "42");
        home = Robolectric.buildActivity(Home.class).setup();
        waitFor(() -> "Online".equals(homeStatus()) && home.get().bounded);
        // Collects the poll threads named myWorkerThread running now; after pause and resume each
        // must have ended, so a resume leaves no older poll running beside the new one.
        Set<Thread> polls = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("myWorkerThread")).collect(Collectors.toSet());
        home.pause().resume();
        waitFor(() -> polls.stream().noneMatch(Thread::isAlive));

        home.pause();
        // Stops the service while Home is paused, then makes unbind throw; the next resume and
        // pause must not unbind a service that is no longer bound.
        service.get().onStartCommand(new Intent(app, TwilioService.class).putExtra("status", "stop"), 0, 1);
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        home.resume().pause();
        // Joins every poll thread and idles the main looper so their posted work runs before the
        // test ends.
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (worker.getName().equals("myWorkerThread")) {
                worker.join();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aRefusedTokenRequestShowsTheCodeToast() throws Exception {
        startBackend();
        // The backend refuses the token for id 99, which shows the Enter correct code toast and
        // leaves the device offline.
        signedIn("demo", "99");
        service().onStartCommand(new Intent("com.example.android.apis.FOREGROUND"), 0, 1);
        waitForToast("Enter correct code");
        assertEquals(Callstatus.PHONE_OFFLINE, (int) service.get().isdeviceonline());
    }

    @Test
    public void reportsThePushTokenUntilTheBackendHasIt() throws Exception {
        startBackend();
        signedIn("demo", "42");
        // Even with the service turned off in settings, Home reports the push token, and
        // prefs/first becomes false once the backend has it.
        prefs("servicestatusfile").edit().putBoolean("start_service", false).commit();
        home = Robolectric.buildActivity(Home.class).setup();
        waitFor(() -> !prefs("prefs").getBoolean("first", true));
        assertFalse(prefs("prefs").getBoolean("first", true));
    }

    @Test
    public void buttonsOpenTheirScreensWhenOnlineAndTellWhenNot() throws Exception {
        startBackend();
        TwilioService phone = online("demo", "42");
        home = Robolectric.buildActivity(Home.class).setup();
        waitFor(() -> home.get().bounded);
        home.get().findViewById(R.id.Button_call).performClick();
        next(CallActivity.class);
        home.get().findViewById(R.id.Button_sms).performClick();
        next(FullSms.class);
        home.get().findViewById(R.id.Button_settings).performClick();
        next(Mypreference.class);
        shadowOf(home.get()).clickMenuItem(R.id.action_settings);
        next(Mypreference.class);
        home.get().findViewById(R.id.Button_conference).performClick();
        // Conference and edit open Calling with Type conference or custom and place a call, so
        // each call is ended through the service before the next click.
        assertEquals("conference", next(Calling.class).getStringExtra("Type"));
        assertEquals(Callstatus.PHONE_BUSY, (int) phone.isdeviceonline());
        phone.disconnect();
        home.get().findViewById(R.id.Button_edit).performClick();
        assertEquals("custom", next(Calling.class).getStringExtra("Type"));
        phone.disconnect();
        home.pause();

        // With start_service false a new Home shows Offline, and the buttons show toasts instead
        // of opening screens.
        prefs("servicestatusfile").edit().putBoolean("start_service", false).commit();
        home = Robolectric.buildActivity(Home.class).setup();
        assertEquals("Offline", homeStatus());
        home.get().findViewById(R.id.Button_sms).performClick();
        assertEquals("Device offline,sms cannot be send", ShadowToast.getTextOfLatestToast());
        home.get().findViewById(R.id.Button_conference).performClick();
        assertEquals("Device offline,call cannot be made", ShadowToast.getTextOfLatestToast());
        home.get().findViewById(R.id.Button_edit).performClick();
        assertEquals("Start service from settings", ShadowToast.getTextOfLatestToast());
    }
}
