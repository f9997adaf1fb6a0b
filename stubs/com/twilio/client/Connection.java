/*
 * Stand-in for the voice SDK's call (com.twilio.client). Both ends of a call between two devices
 * of this process are joined: disconnect() or reject() ends both and tells both listeners. An
 * incoming call rides in an Intent as a handle to the live Connection of this process. An ended
 * call is recorded in the backend stand-in of this process, as the cloud reports it to the backend.
 */
package com.twilio.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import backend.Backend;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Connection implements Parcelable {
    private static final Map<String, Connection> live = new ConcurrentHashMap<>();
    private final String handle = UUID.randomUUID().toString();
    private final Device device;
    private final Map<String, String> parameters;
    private ConnectionListener listener;
    private final long started = System.currentTimeMillis() / 1000;
    private long answered;
    Connection peer;

    Connection(Device device, Map<String, String> parameters, ConnectionListener listener) {
        this.device = device;
        this.parameters = parameters;
        this.listener = listener;
        answered = parameters.containsKey("From") ? 0 : started;
        live.put(handle, this);
        device.open.add(this);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        listener = connectionListener;
    }

    public void accept() {
        if (live.containsKey(handle) && listener != null) {
            answered = System.currentTimeMillis() / 1000;
            listener.onConnecting(this);
            listener.onConnected(this);
        }
    }

    public void reject() {
        disconnect();
    }

    public void disconnect() {
        end();
        if (peer != null) {
            peer.end();
        }
    }

    private void end() {
        if (live.remove(handle) == null) {
            return;
        }
        device.open.remove(this);
        String from = parameters.get("From");
        String number = from != null ? from : parameters.get("PhoneNumber");
        if (number != null) {
            Backend.record(device.identity, started, number, from != null ? "incoming" : "outgoing",
                    answered == 0 ? "NA" : String.valueOf(System.currentTimeMillis() / 1000 - answered));
        }
        if (listener != null) {
            listener.onDisconnected(this);
        }
    }

    public void sendDigits(String digits) {
        Log.i("Connection", "sendDigits " + digits + " " + parameters);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(handle);
    }

    public static final Creator<Connection> CREATOR = new Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel in) {
            return live.get(in.readString());
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
}
