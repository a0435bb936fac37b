/*
 * Static helper that asks ConnectivityManager whether the device's active network is a connected
 * Wi-Fi network.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks that pick the lookup intervals.
 */
final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True only when the active network is a connected Wi-Fi network.
	 */
	static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network counts as not on Wi-Fi. A Wi-Fi network that is
		// still connecting also fails, because isConnected is false.
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
	}
}
