// Stand-in for Google Analytics v2's ExceptionReporter (reports uncaught exceptions as hits),
// which no registry serves. It reports nothing and hands each exception to the original handler.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.lang.Thread.UncaughtExceptionHandler;

public class ExceptionReporter implements UncaughtExceptionHandler {
	private final UncaughtExceptionHandler originalHandler;

	/**
	 * Only the handler is kept; the library first sends the exception through the tracker.
	 */
	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager, UncaughtExceptionHandler originalHandler, Context context) {
		this.originalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if (originalHandler != null) {
			originalHandler.uncaughtException(thread, throwable);
		}
	}
}
