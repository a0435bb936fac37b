/*
 * Answers network questions through the system ConnectivityManager, using a context stored once in
 * a static field.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network. AudioCacheService hands it the application context when it
 * is created; until then no network is reported.
 */
final class ConnectivityChecker {
	/**
	 * Holds the application context rather than the caller's, so the static field keeps no
	 * activity alive.
	 */
	private static Context context;

	private ConnectivityChecker() {
	}

	static void init(Context context) {
		ConnectivityChecker.context = context.getApplicationContext();
	}

	private static NetworkInfo getActiveNetwork() {
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as no network.
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/**
	 * A network is there, though it may still be connecting.
	 */
	static boolean isAvailable() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isAvailable();
	}

	/**
	 * Stricter than isAvailable: true only once the active network has a connection.
	 */
	static boolean isConnected() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}
}
