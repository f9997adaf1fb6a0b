/*
 * Reports whether the device currently has an active network that is connected or still
 * connecting, using ConnectivityManager.
 */
package com.dorvovo.twilioid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectedToInternet {
	boolean isConnected = false;
	Context context;
	String THISFILE = "ConnectedToInternet";
	ConnectedToInternet(Context con) {
		context = con;
	}

	public boolean getInternetStatus() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Reset on each call, so a stale true from an earlier check is never returned. A network
		// that is still connecting already counts as true.
		isConnected = false;
		if (activeNetwork != null) {
			Log.v(THISFILE,"activenetwork not equal to null");
			if (activeNetwork.isConnectedOrConnecting()) {
			Log.v(THISFILE,"activenetwork is connected");
			isConnected = true;
			}
		}
		return isConnected;
	}
}
