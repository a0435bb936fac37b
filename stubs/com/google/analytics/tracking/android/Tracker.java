// Stand-in for Google Analytics v2's Tracker, which no registry serves. It sends no hits.
package com.google.analytics.tracking.android;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * Anonymize IP.
	 */
	public void a(boolean anonymize) {
	}

	/**
	 * Set app version.
	 */
	public void b(String appVersion) {
	}

	/**
	 * Send a screen view.
	 */
	public void c(String screenName) {
	}

	/**
	 * Empty; the library queues an event hit here.
	 */
	public void sendEvent(String category, String action, String label, Long value) {
	}
}
