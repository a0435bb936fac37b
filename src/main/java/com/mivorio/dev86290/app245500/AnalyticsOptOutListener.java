/*
 * Bridges the analytics library's tracking callback to the app's opt-out flag, using the context
 * of the tracker that owns it.
 */
package com.mivorio.dev86290.app245500;

import com.google.analytics.tracking.android.as;

final class AnalyticsOptOutListener implements as
{
	final AnalyticsTracker owner;

	AnalyticsOptOutListener(AnalyticsTracker analytics) {
		super();
		this.owner = analytics;
	}

	@Override
	public final void a(boolean doTrack) {
		// The flag is inverted: doTrack true stores opt-out false, and doTrack false stores
		// opt-out true.
		Analytics.setOptOut(owner.context, !doTrack);
	}
}
