// Stand-in for Google Analytics v2's GoogleAnalytics (the tracker factory and app opt-out
// switch), which no registry serves. It keeps the opt-out flag; its trackers send nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private boolean appOptOut;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * Builds a new tracker on each call; the library reuses one tracker per tracking ID.
	 */
	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/**
	 * Answers with the current flag: true means tracking is allowed.
	 */
	public void requestAppOptOut(as callback) {
		callback.a(!appOptOut);
	}

	/**
	 * Sets app opt-out.
	 */
	public void b(boolean optOut) {
		appOptOut = optOut;
	}
}
