/*
 * Reports whether the device is online by asking the system ConnectivityManager for its active
 * network and checking that network's connection state.
 */
package com.brarenor.cbdreader.Helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkAvailability {

	/**
	 * True when the device has an active network that is connected.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline instead of throwing.
		return networkInfo != null && networkInfo.isConnected();
	}
}
