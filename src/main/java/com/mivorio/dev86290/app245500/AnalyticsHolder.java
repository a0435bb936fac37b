/*
 * Holds one shared AnalyticsTracker, created once when this class is first initialized.
 */
package com.mivorio.dev86290.app245500;

final class AnalyticsHolder {
	public static final AnalyticsTracker instance = new AnalyticsTracker();
}
