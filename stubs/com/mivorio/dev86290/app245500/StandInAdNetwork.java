// Stand-in for the ad networks' SDKs (outside ad services that can't be had here).
// It loads no ad: every load fails, and a fallback network reports that to its listener so
// the next network is asked.
package com.mivorio.dev86290.app245500;

import android.view.View;

abstract class StandInAdNetwork extends AdNetwork {

	@Override
	int getContainerId() {
		return R.id.ad_container;
	}

	@Override
	void loadAd(View container) {
		if (fallback && listener != null) {
			listener.requestFallback(container.getRootView());
		}
	}
}
