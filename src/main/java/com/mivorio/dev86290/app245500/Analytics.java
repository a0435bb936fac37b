/*
 * Thin static facade over the shared AnalyticsTracker, so screens need no reference to it. Only
 * startSession uses its Context, handing it to init; the other calls ignore their Context or
 * Activity and forward just their strings or flags.
 */
package com.mivorio.dev86290.app245500;

import android.app.Activity;
import android.content.Context;

/**
 * Static entry points the screens call; each goes to the AnalyticsTracker instance, which tracks
 * nothing unless it is enabled.
 */
public final class Analytics {

	private Analytics() {
	}

	/**
	 * Called from a screen's onCreate: sets up the tracker on first use.
	 */
	public static void startSession(Context context) {
		AnalyticsTracker.getInstance().init(context);
	}

	/**
	 * Called from a screen's onStop: closes the screen's hits with an empty event.
	 */
	public static void endSession(Context context) {
		AnalyticsTracker.getInstance().sendEmptyEvent();
	}

	public static void trackScreen(Activity activity, String screenName) {
		AnalyticsTracker.getInstance().trackScreen(screenName);
	}

	public static void trackEvent(String category, String action, String label) {
		// The value is always null here, so events sent through this class carry no number; a null
		// label is replaced by the package name inside AnalyticsTracker.
		AnalyticsTracker.getInstance().trackEvent(category, action, label, null);
	}

	/**
	 * An event raised from a dialog or menu; tracked as any other event.
	 */
	public static void trackDialogEvent(String category, String action, String label) {
		trackEvent(category, action, label);
	}

	public static void setOptOut(Context context, boolean optOut) {
		AnalyticsTracker.getInstance().setOptOut(optOut);
	}
}
