/*
 * Rings the app's online device from a Peer and follows the call through Receivecall, Calling and
 * the history row that is recorded for it. An accepted call is recorded in black, and a rejected
 * or missed one in red.
 */
package com.dorvovo.twilioid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IncomingCallTest extends AppTest {
    /** The caller rings the app's device; returns the incoming-call screen the service opens. */
    Receivecall ring() throws Exception {
        peer = new Peer("partner", "43");
        peer.call("client:42_extn42");
        // Waits until the service has started an activity; the caller id is client:43_extn43 both
        // in the intent and in the call_no preference.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent incoming = next(Receivecall.class);
        assertEquals("client:43_extn43", incoming.getStringExtra("phonenumber"));
        assertEquals("client:43_extn43", prefs("call_no").getString("call_number", null));
        Receivecall screen = Robolectric.buildActivity(Receivecall.class, incoming).setup().get();
        waitFor(() -> screen.service != null);
        return screen;
    }

    /**
     * The row CallActivity records for the finished incoming call. The server is stopped first: its
     * history sync would replace the local row by the server's own record of the call.
     */
    TextView recorded() {
        backend.stop();
        backend = null;
        CallActivity dialer = Robolectric.buildActivity(CallActivity.class).setup().get();
        ListView history = dialer.findViewById(R.id.list_view_full);
        // Exactly one row, the finished call, whose number shows with a leading + as
        // +client:43_extn43.
        assertEquals(1, history.getAdapter().getCount());
        TextView number = history.getAdapter().getView(0, null, history).findViewById(R.id.call_number);
        assertEquals("+client:43_extn43", number.getText().toString());
        return number;
    }

    @Test
    public void acceptedCallOpensTheCallScreenAndClosesWhenTheCallerHangsUp() throws Exception {
        startBackend();
        online("demo", "42");
        Receivecall screen = ring();
        assertEquals("client:43_extn43", CallTest.text(screen, R.id.TV_IncomingNumber));
        assertEquals("client:43_extn43", CallTest.text(screen, R.id.TV_IncomingName));

        // Accepting finishes the ring screen and opens Calling with the caller id, which Calling
        // shows as an extension.
        screen.findViewById(R.id.Button_accept_call).performClick();
        assertTrue(screen.isFinishing());
        Intent accepted = next(Calling.class);
        assertEquals("client:43_extn43", accepted.getStringExtra("callerid"));
        Calling call = Robolectric.buildActivity(Calling.class, accepted).setup().get();
        assertEquals("Incoming call", CallTest.text(call, R.id.TV_Call_status));
        assertEquals("Extension:43_extn43", CallTest.text(call, R.id.TV_CallingNo));

        // The caller hanging up must close the call screen.
        peer.call.disconnect();
        waitFor(call::isFinishing);
        assertEquals(Color.BLACK, recorded().getCurrentTextColor());
    }

    @Test
    public void rejectedAndMissedCallsAreRecordedAsMissed() throws Exception {
        startBackend();
        online("demo", "42");
        Receivecall screen = ring();
        screen.findViewById(R.id.Button_reject_call).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(peer.disconnected);
        // Rejecting disconnects the peer and records the call in #ff1919.
        assertEquals(Color.parseColor("#ff1919"), recorded().getCurrentTextColor());

        // Clears the history and starts a new backend, because recorded stopped the old one; the
        // old peer's device is released before ring makes a new peer.
        new DBHelperForContacts(app).dropTable();
        startBackend();
        peer.device.release();
        Receivecall missed = ring();
        // The caller hangs up before any answer, which closes the ring screen and records the call
        // as missed.
        peer.call.disconnect();
        waitFor(missed::isFinishing);
        assertEquals(Color.parseColor("#ff1919"), recorded().getCurrentTextColor());
    }
}
