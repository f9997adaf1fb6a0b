/*
 * Acts as a second voice device inside the test process. The constructor fetches a capability
 * token over HTTP for the given code and id, then creates a Twilio device with this object as its
 * listener. Presence changes go into a thread-safe list that tests poll. Calls are placed with a
 * PhoneNumber parameter. Any disconnect sets a volatile flag so the test thread sees it without
 * locking.
 */
package com.dorvovo.twilioid;

import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The far end: another voice device in this process, signed in through the backend stand-in. */
class Peer implements DeviceListener, ConnectionListener {
    final Device device;
    /**
     * A copy-on-write list, because presence callbacks come from the SDK's threads while the test
     * thread reads it through contains().
     */
    final List<String> present = new CopyOnWriteArrayList<>();
    Connection call;
    volatile boolean disconnected;

    /**
     * The client name is "extn" plus the id, the same form signedIn stores as the account's name.
     */
    Peer(String code, String id) throws IOException {
        device = Twilio.createDevice(fetch("https://auth.example/auth.php?code=" + code
                + "&clientName=extn" + id + "&id=" + id), this);
    }

    /**
     * Returns only the first line of the response, so callers depend on a single-line body such as
     * a token or a JSON object. Throws IOException when nothing answers the URL.
     */
    static String fetch(String url) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
            return in.readLine();
        }
    }

    Connection call(String to) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("PhoneNumber", to);
        // Keeps the connection in the call field as well as returning it.
        return call = device.connect(parameters, this);
    }

    public void onStartListening(Device d) {
    }

    public void onStopListening(Device d) {
    }

    public void onStopListening(Device d, int errorCode, String errorMessage) {
    }

    /**
     * Returning true is what makes the device deliver presence events to onPresenceChanged.
     */
    public boolean receivePresenceEvents(Device d) {
        return true;
    }

    public void onPresenceChanged(Device d, PresenceEvent event) {
        if (event.isAvailable()) {
            present.add(event.getName());
        } else {
            present.remove(event.getName());
        }
    }

    public void onConnecting(Connection c) {
    }

    public void onConnected(Connection c) {
    }

    public void onDisconnected(Connection c) {
        // Both disconnect overloads set the flag, so a clean hang-up and an error hang-up are
        // treated alike.
        disconnected = true;
    }

    public void onDisconnected(Connection c, int errorCode, String errorMessage) {
        disconnected = true;
    }
}
