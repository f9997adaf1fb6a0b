/*
 * Brings the service online against the backend and checks twiliodevice's presence list and token
 * age.
 */
package com.dorvovo.twilioid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.util.Collections;

/** twiliodevice, as TwilioService runs it: presence and token renewal. */
public class DeviceTest extends AppTest {

    @Test
    public void tracksOtherDevicesComingAndGoingButNotItself() throws Exception {
        startBackend();
        online("demo", "42");
        peer = new Peer("partner", "43");
        // The app's device lists the peer as 43_extn43 and never itself, the peer sees 42_extn42,
        // and the list empties once the peer releases.
        assertEquals(Collections.singletonList("43_extn43"), Global.available);
        assertTrue(peer.present.contains("42_extn42"));
        peer.device.release();
        assertTrue(Global.available.isEmpty());
    }

    @Test
    public void renewsATokenOlderThan54Minutes() throws Exception {
        startBackend();
        TwilioService phone = online("demo", "42");
        long now = System.currentTimeMillis();
        // Token age comes from timestore/timekey: 53 minutes is still fresh, while 55 minutes is
        // past the 54-minute limit.
        prefs("timestore").edit().putLong("timekey", now - 53 * 60000).commit();
        assertFalse(phone.phone.istokenold());

        prefs("timestore").edit().putLong("timekey", now - 55 * 60000).commit();
        // A repeated foreground start reinitialises the device, which stores a new token and
        // stamps timekey with the current time.
        phone.onStartCommand(new Intent("com.example.android.apis.FOREGROUND"), 0, 1);
        waitFor(() -> prefs("timestore").getLong("timekey", 0) >= now);
        assertTrue(prefs("tokenstore").getString("tokenkey", "").startsWith("eyJ0eXAiOiJ"));
        assertEquals(Callstatus.PHONE_ONLINE, (int) phone.isdeviceonline());
    }
}
