/*
 * Wraps the Google Analytics library behind one shared instance: init creates the library's
 * manager and tracker, and trackScreen, trackEvent and sendEmptyEvent send hits through that
 * tracker. Every send checks both the tracker and the enabled flag, while setListener and
 * setOptOut check only the manager, so with enabled false every call does nothing. The first init
 * that creates a tracker also registers the opt-out listener and installs the crash reporter.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.as;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Process-wide analytics wrapper. Nothing is tracked unless the static enabled flag is true, and
 * it starts false.
 */
public final class AnalyticsTracker {

	/**
	 * The instance lives in AnalyticsHolder, so every caller shares one tracker and one stored
	 * context.
	 */
	public static AnalyticsTracker getInstance() {
		return AnalyticsHolder.instance;
	}

	AnalyticsTracker() {
	}
	
	private static boolean enabled = false; 

	Context context;
	
	private GoogleAnalytics trackerManager;
	private Tracker tracker;
	
	/**
	 * doSetup is read before context is assigned, so listener, dispatch period and crash handler
	 * are installed only on the first init that creates a tracker.
	 */
	public final void init(Context c) {

		boolean doSetup = context == null;
		if (c != null && enabled) {
			// The application context is kept rather than the caller's, so a screen passed to init
			// is not held after it is destroyed.
			this.context = c.getApplicationContext();
			trackerManager = GoogleAnalytics.getInstance(c);
			tracker = trackerManager.getTracker("UA-00000000-0");
			tracker.a(true);
			tracker.b("3.2.9");
		}
		
		if (doSetup && tracker != null) {
			this.setListener(new AnalyticsOptOutListener(this));

			// Queued hits are dispatched every 300 seconds rather than one by one.
			GAServiceManager.getInstance().setDispatchPeriod(300);
			// The previous default handler is passed to the reporter so uncaught exceptions still
			// reach it after being reported.
			UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			UncaughtExceptionHandler analyticsHandler = new ExceptionReporter(tracker, GAServiceManager.getInstance(), defaultHandler, context);
			Thread.setDefaultUncaughtExceptionHandler(analyticsHandler);
		}
	}

	public final void setListener(as listener) {
		// Does nothing until init has created the manager, so calls made before init, or while
		// tracking is disabled, are dropped.
		if (trackerManager != null) {
			trackerManager.requestAppOptOut(listener);
		}
	}

	public final void trackScreen(String path) {
		if (tracker != null && enabled) {
			this.tracker.c(path);
		}
	}

	public final void trackEvent(String category, String action, String label, Long value) {
		if (tracker != null && enabled) {
			// A null label is replaced by the package name, so events always carry a label.
			if (label == null) label = "com.mivorio.dev86290.app245500";
			tracker.sendEvent(category, action, label, value);
		}
	}

	public final void setOptOut(boolean optOut) {
		if (trackerManager != null) {
			trackerManager.b(optOut);
		}
	}
	
	/**
	 * Goes through trackEvent, so it is dropped while tracking is disabled or no tracker exists.
	 */
	public final void sendEmptyEvent() {
		trackEvent("", "", "", 0L);
	}
}
