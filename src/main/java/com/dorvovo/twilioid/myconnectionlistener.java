/*
 * Listens to a Twilio voice Connection and, when the call ends with or without an error,
 * broadcasts the CLOSE_UI action through the supplied context so a receiver can close the call
 * screen. Connecting and connected events are ignored.
 */
package com.dorvovo.twilioid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;

/**
 * Listeners to be called on finish of voice call to close UI.
 */

public class myconnectionlistener implements ConnectionListener {
    String THISFILE="myconnectionlistener";

    Context myContext;
    /**
     * The context is kept for the listener's life and used only to send the broadcasts.
     */
    public myconnectionlistener(final Context context)
    {
        myContext=context;
    }
    @Override
    public void onDisconnected(Connection connection) {
        Log.d("ProjectFlow","myconnectionlistner");

        Log.v(THISFILE,"in ondisconnected with one argument");

        Intent callintent = new Intent("com.dorvovo.Twilioid.CLOSE_UI");
        myContext.sendBroadcast(callintent);
    }

    @Override
    public void onDisconnected(Connection connection, int errorCode, String errorMessage) {
        // The error code and message are only logged; the UI is closed the same way as after a
        // normal disconnect.
        Log.v(THISFILE,"in ondisconnected with more arguments "+errorCode+" "+errorMessage);
        Log.d("ProjectFlow","myconnectionlistner");

        Intent callintent = new Intent("com.dorvovo.Twilioid.CLOSE_UI");
        myContext.sendBroadcast(callintent);
    }

    @Override
    public void onConnecting(Connection connection) {
    }

    @Override
    public void onConnected(Connection connection) {
    }


}
