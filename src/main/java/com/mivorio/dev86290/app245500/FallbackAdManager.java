/*
 * Steps through ad networks in order when a displayed ad asks for a fallback, keeping its position
 * in static fields shared by every instance. requestFallback advances the position and scans for a
 * network from there. resetFallback returns the position to zero, so the next request starts
 * scanning at index 1. A chosen network gets this object as its listener, is flagged as a fallback
 * and loads into its container view found under the given parent.
 */
package com.mivorio.dev86290.app245500;

import android.view.View;

public final class FallbackAdManager implements FallbackListener {
	private static final boolean debugMode = false;
	private static final boolean testMode = false;

	/**
	 * Each per-network index of -1 means that network has no slot in the fallback order.
	 * currentIndex is static, so every instance shares one position.
	 */
	private static int currentIndex, primaryIndex = -1, secondaryIndex = -1, tertiaryIndex = -1, startIndex = 0, leadBoltIndex = -1, admobIndex = -1, millennialIndex = -1, inmobiIndex = -1, airpushIndex = -1, mopubIndex = -1, adColonyIndex = -1, vungleIndex = -1, appLovinIndex = -1, chartboostIndex = -1;
	private static boolean loaded = false;
	private static OfferAdNetwork offerHandler;
	private static NativeAdNetwork nativeHandler;
	private static InterstitialAdNetwork interstitialHandler;
	private static LeadBoltAdNetwork leadBoltHandler;
	private static BannerAdNetwork bannerHandler;
	private static VideoAdNetwork videoHandler;
	private static ListenerAdNetwork adListener;
	/**
	 * With debugMode false this evaluates to Math.max(0, 7) = 7, the highest index the scan
	 * reaches.
	 */
	private static final int maxNetworkCount = Math.max(debugMode ? 1 : 0, 7);

	static void releaseHandlers() {
		if (bannerHandler != null) {
			BannerAdNetwork handler = bannerHandler;
		}
		if (interstitialHandler != null) {
			InterstitialAdNetwork handler = interstitialHandler;
		}
		if (videoHandler != null) {
			VideoAdNetwork handler = videoHandler;
		}
		if (leadBoltHandler != null) {
			LeadBoltAdNetwork handler = leadBoltHandler;
		}
		if (nativeHandler != null) {
			NativeAdNetwork handler = nativeHandler;
		}
        if (offerHandler != null) {
            OfferAdNetwork handler = offerHandler;
        }
        if (adListener != null) {
        	ListenerAdNetwork handler = adListener;
        }
	}
	
	static void resetHandlers() {
		if (bannerHandler != null) {
			BannerAdNetwork handler = bannerHandler;
		}
		if (interstitialHandler != null) {
			InterstitialAdNetwork handler = interstitialHandler;
		}
		if (videoHandler != null) {
			VideoAdNetwork handler = videoHandler;
		}
		if (leadBoltHandler != null) {
			LeadBoltAdNetwork handler = leadBoltHandler;
		}
		if (nativeHandler != null) {
			NativeAdNetwork handler = nativeHandler;
		}
        if (offerHandler != null) {
            OfferAdNetwork handler = offerHandler;
        }
        if (adListener != null) {
        	ListenerAdNetwork handler = adListener;
        }
	}
	
	static void clearHandlers() {
		if (bannerHandler != null) {
			BannerAdNetwork handler = bannerHandler;
		}
		if (interstitialHandler != null) {
			InterstitialAdNetwork handler = interstitialHandler;
		}
		if (videoHandler != null) {
			VideoAdNetwork handler = videoHandler;
		}
		if (leadBoltHandler != null) {
			LeadBoltAdNetwork handler = leadBoltHandler;
		}
		if (nativeHandler != null) {
			NativeAdNetwork handler = nativeHandler;
		}
        if (offerHandler != null) {
            OfferAdNetwork handler = offerHandler;
        }
        if (adListener != null) {
        	ListenerAdNetwork handler = adListener;
        }

	}
	
	private AdNetwork getNextFallbackNetwork(View parent) {
		AdNetwork ad = null;

		if (parent != null) {
			// The increment comes before the scan, so each request starts past the previous one.
			// For example, after resetFallback the scan begins at 1, and the next request begins
			// at 2.
			++currentIndex;

			for (int i = currentIndex; i <= maxNetworkCount; ++i) {
				// A network is picked only while debugMode is set and the index equals
				// leadBoltIndex. The LeadBolt handler is created on first use and reused
				// afterwards.
				if (debugMode && i == leadBoltIndex) {
					if (leadBoltHandler == null) {
						leadBoltHandler = new LeadBoltAdNetwork();
					}
					ad = leadBoltHandler;
					break;
				}
			}
			if (ad != null) {
				// Setting the listener lets the chosen network report back through requestFallback
				// or resetFallback. The fallback flag marks it as a substitute.
				ad.listener = this;
				ad.fallback = true;
			}
			
			if (ad != null) {
				View v = ViewUtils.findView(parent, ad.getContainerId());
				// The ad loads only when its container id is found under parent. Otherwise the
				// network is still returned but stays unloaded.
				if (v != null) {
					ad.loadAd(v);
				}
			}
		}
		
		return ad;
	}

	@Override
	public final void resetFallback() {
		// Resetting to 0 makes the next request start at index 1 again.
		FallbackAdManager.currentIndex = 0;
	}

	@Override
	public final void requestFallback(View parentView) {
		getNextFallbackNetwork(parentView);
	}
}
