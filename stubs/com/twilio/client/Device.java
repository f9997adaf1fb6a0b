/*
 * Stand-in for the voice SDK's device (com.twilio.client); the SDK and its cloud can't be had here.
 * A device is named by the identity in its token's payload and lives in this process: devices see
 * each other come and go as presence events, a device is BUSY while a call is open, and a call to
 * "client:<identity>" rings that device by sending the PendingIntent given to setIncomingIntent
 * with the incoming Connection under EXTRA_CONNECTION.
 */
package com.twilio.client;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Device {
    public static final String EXTRA_CONNECTION = "com.twilio.client.Connection";

    public enum State { READY, BUSY, OFFLINE }

    static final List<Device> listening = new CopyOnWriteArrayList<>();
    final List<Connection> open = new CopyOnWriteArrayList<>();
    private final DeviceListener listener;
    String identity;
    private PendingIntent incomingIntent;

    Device(String capabilityToken, DeviceListener listener) {
        this.listener = listener;
        identity = identity(capabilityToken);
        listen();
    }

    /** The identity named in a token's payload (its middle, base64url JSON part), or null. */
    static String identity(String token) {
        try {
            String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), "UTF-8");
            return new JSONObject(payload).getString("identity");
        } catch (Exception e) {
            return null;
        }
    }

    public State getState() {
        if (!listening.contains(this)) {
            return State.OFFLINE;
        }
        return open.isEmpty() ? State.READY : State.BUSY;
    }

    public void listen() {
        if (identity == null || listening.contains(this)) {
            return;
        }
        for (Device other : listening) {
            other.tell(identity, true);
            tell(other.identity, true);
        }
        listening.add(this);
        listener.onStartListening(this);
    }

    public void release() {
        for (Connection connection : open) {
            connection.disconnect();
        }
        if (listening.remove(this)) {
            for (Device other : listening) {
                other.tell(identity, false);
            }
        }
    }

    public void updateCapabilityToken(String capabilityToken) {
        String name = identity(capabilityToken);
        if (name == null || name.equals(identity)) {
            return;
        }
        for (Device other : listening) {
            if (other != this) {
                other.tell(identity, false);
                other.tell(name, true);
            }
        }
        identity = name;
    }

    public void setIncomingIntent(PendingIntent intent) {
        incomingIntent = intent;
    }

    /** Returns null unless READY. The call counts as connected at once. */
    public Connection connect(Map<String, String> parameters, ConnectionListener connectionListener) {
        if (getState() != State.READY) {
            return null;
        }
        Connection call = new Connection(this, parameters, connectionListener);
        for (Device callee : listening) {
            if (callee != this && ("client:" + callee.identity).equals(parameters.get("PhoneNumber"))
                    && callee.getState() == State.READY) {
                Map<String, String> from = new HashMap<>();
                from.put("From", "client:" + identity);
                callee.ring(call, new Connection(callee, from, null));
            }
        }
        if (connectionListener != null) {
            connectionListener.onConnecting(call);
            connectionListener.onConnected(call);
        }
        return call;
    }

    private void ring(Connection caller, Connection incoming) {
        caller.peer = incoming;
        incoming.peer = caller;
        if (incomingIntent == null) {
            return;
        }
        try {
            incomingIntent.send(Twilio.context, 0, new Intent().putExtra(EXTRA_CONNECTION, incoming));
        } catch (PendingIntent.CanceledException e) {
            incoming.disconnect();
        }
    }

    private void tell(String name, boolean available) {
        if (listener.receivePresenceEvents(this)) {
            listener.onPresenceChanged(this, new PresenceEvent(name, available));
        }
    }

    @Override
    public String toString() {
        return "Device(" + identity + ", " + getState() + ")";
    }
}
