/*
 * Starts an animation on a view later, such as from a posted runnable. The view is held weakly so
 * a pending start does not keep it alive.
 */
package com.mivorio.dev86290.app245500;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationStarter implements Runnable {
	
	private final WeakReference viewRef;
	private final Animation animation;
	
	public ViewAnimationStarter(View v, Animation anim) {
		viewRef = new WeakReference(v);
		animation = anim;
	}
	
	public final void run() {
		// If the view has been collected, or the animation is null, the run does nothing.
		View v = (View)this.viewRef.get();
		Animation anim = this.animation;
		// Gone views are skipped, while invisible views still animate.
		if (v != null && anim != null && v.getVisibility() != View.GONE) {
			v.startAnimation(anim);
		}
	}
}
