/*
 * Callback between ad networks and whatever orders them: one call restarts the order, the other
 * asks for the next network.
 */
package com.mivorio.dev86290.app245500;

import android.view.View;

/**
 * Told by an ad network when the fallback order starts over and when the next network should be
 * asked, with the view under which the networks' ad containers sit.
 */
public interface FallbackListener {
	void resetFallback();

	void requestFallback(View parentView);
}
