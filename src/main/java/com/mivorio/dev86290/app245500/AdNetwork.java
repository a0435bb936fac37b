/*
 * Base of one ad network: a subclass names its container view and loads an ad into it, while
 * listener and fallback are set from outside.
 */
package com.mivorio.dev86290.app245500;

import android.view.View;

/**
 * One ad network. A network marked as fallback reports its failures to its listener, which then
 * asks the next network.
 */
public abstract class AdNetwork {
	FallbackListener listener;
	boolean fallback;

	/**
	 * The id of the view the network's ad is shown in.
	 */
	abstract int getContainerId();

	abstract void loadAd(View container);
}
