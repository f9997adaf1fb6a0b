/*
 * Checks the secondary screens, each built directly with Robolectric after the base class has
 * brought a service online against the backend. Each test waits for the screen's service field
 * before touching its buttons, because the bind completes only while waitFor idles the main
 * looper. The device state then shows whether the screen placed or ended a call.
 */
package com.dorvovo.twilioid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** The screens that repeat a fuller one, each opened by explicit intent. */
public class RepeatScreensTest extends AppTest {

    @Test
    public void regularcallShowsTheNumberSendsTonesAndEndsTheCall() throws Exception {
        startBackend();
        TwilioService phone = online("demo", "42");
        // The call is placed on the service before the screen opens. The number asserted below
        // carries the placed call's plus sign, not the digits in the intent extra.
        phone.makecall("+15550100", "regular");
        Regularcall screen = Robolectric.buildActivity(Regularcall.class,
                new Intent(app, Regularcall.class).putExtra("phonenumber", "15550100")).setup().get();
        waitFor(() -> screen.service != null);
        assertEquals("+15550100", CallTest.text(screen, R.id.TV_CallingNo));
        assertEquals("Outgoing call", CallTest.text(screen, R.id.TV_Call_status));
        screen.findViewById(R.id.ButtonStar).performClick();
        // The star key is verified through the "Connection" log tag, where a "sendDigits *" entry
        // shows the tone went out.
        assertTrue(ShadowLog.getLogsForTag("Connection").stream().anyMatch(l -> l.msg.startsWith("sendDigits *")));
        screen.Endcall(null);
        assertTrue(screen.isFinishing());
        // Ending the call returns the device to online, not offline.
        assertEquals(Callstatus.PHONE_ONLINE, (int) phone.isdeviceonline());
    }

    @Test
    public void conferenceAndCustomScreensPlaceTheirCall() throws Exception {
        startBackend();
        TwilioService phone = online("demo", "42");
        ConferenceActivity conference = Robolectric.buildActivity(ConferenceActivity.class).setup().get();
        waitFor(() -> conference.service != null);
        conference.findViewById(R.id.Button_confEntry).performClick();
        assertTrue(conference.isFinishing());
        assertEquals(Callstatus.PHONE_BUSY, (int) phone.isdeviceonline());
        // Hangs up so that the second PHONE_BUSY check reflects CustomActivity's call and not the
        // conference call still running.
        phone.disconnect();

        CustomActivity custom = Robolectric.buildActivity(CustomActivity.class).setup().get();
        waitFor(() -> custom.service != null);
        custom.findViewById(R.id.Button_confEntry).performClick();
        assertTrue(custom.isFinishing());
        assertEquals(Callstatus.PHONE_BUSY, (int) phone.isdeviceonline());
    }

    @Test
    public void callHistoryListsTheServersCalls() throws Exception {
        startBackend();
        // No service is needed here, because only the stored code selects whose calls the backend
        // returns.
        signedIn("demo", "42");
        CAllHistory screen = Robolectric.buildActivity(CAllHistory.class).setup().get();
        ListView list = screen.findViewById(R.id.list_view_full);
        waitFor(() -> list.getAdapter() != null);
        // The backend's history for "demo" holds three calls, with +15550103 in the first row.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("+15550103", ((Map<?, ?>) list.getAdapter().getItem(0)).get("number"));
    }
}
