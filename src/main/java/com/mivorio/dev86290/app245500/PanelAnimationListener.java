/*
 * Animation listener attached to a SlidingPanel's slide; only the end callback acts.
 */
package com.mivorio.dev86290.app245500;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the panel when its closing slide ends, unless it was opened again meanwhile.
 */
final class PanelAnimationListener implements Animation.AnimationListener {
	final SlidingPanel panel;

	PanelAnimationListener(SlidingPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		// Checking isOpen when the slide ends, not when it starts, keeps a panel that was reopened
		// mid-slide visible.
		if (!this.panel.isOpen()) {
			this.panel.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}
}
