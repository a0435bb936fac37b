// Stand-in for a banner ad network (an outside ad SDK that can't be had here).
// It loads no ad: every load fails, and a fallback network reports that to its listener so
// the next network is asked.
package com.mivorio.dev86290.app245500;

import android.view.View;

final class BannerAdNetwork extends AdNetwork {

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
