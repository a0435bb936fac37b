// Stand-in for Google Analytics v2's app opt-out callback (obfuscated name "as"), which no
// registry serves. GoogleAnalytics.requestAppOptOut answers through a(boolean).
package com.google.analytics.tracking.android;

public interface as {
	void a(boolean doTrack);
}
