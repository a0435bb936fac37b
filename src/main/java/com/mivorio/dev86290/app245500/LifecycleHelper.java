/*
 * Static hooks that an activity calls from its lifecycle callbacks, forwarded to one
 * FallbackAdManager shared by every screen. attach records the content view weakly and restarts
 * the fallback, resume chooses which view to hand to requestFallback, and backPressed drops the
 * record only when it belongs to the screen that is leaving.
 */
package com.mivorio.dev86290.app245500;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Follows the lifecycle of the screen in front and drives the fallback ads with it: the screen's
 * content layout is where the ad networks look for their containers.
 */
final class LifecycleHelper {
	/**
	 * There is one manager for the whole process, so every screen shares one fallback sequence.
	 */
	private static final FallbackAdManager adManager = new FallbackAdManager();
	/**
	 * Held weakly so a finished screen is not kept alive.
	 */
	private static WeakReference<View> contentRef;

	private LifecycleHelper() {
	}

	/**
	 * From onCreate: the screen's ads go under content, and the fallback order starts over.
	 */
	static void attach(Activity activity, View content) {
		contentRef = new WeakReference<View>(content);
		adManager.resetFallback();
	}

	/**
	 * For a screen without a content layout of its own: its window content is used.
	 */
	static void attach(Activity activity) {
		attach(activity, activity.findViewById(android.R.id.content));
	}

	static void start() {
		FallbackAdManager.resetHandlers();
	}

	/**
	 * Asks for an ad under the attached content, or under the window content when the attached
	 * view belongs to another screen (e.g. back on the list after the episode screen).
	 */
	static void resume(Activity activity) {
		View content = (contentRef != null) ? contentRef.get() : null;
		// A view whose root is not this window's decor view belongs to another activity. A cleared
		// or never-set reference also lands here, and both cases fall back to the resumed screen's
		// window content.
		if ((content == null) || (content.getRootView() != activity.getWindow().getDecorView())) {
			content = activity.findViewById(android.R.id.content);
		}
		adManager.requestFallback(content);
	}

	static void pause() {
		FallbackAdManager.releaseHandlers();
	}

	/**
	 * After pause: the next resume asks the networks from the first one again.
	 */
	static void release() {
		adManager.resetFallback();
	}

	static void stop() {
		FallbackAdManager.clearHandlers();
	}

	/**
	 * The screen is leaving: its content is let go.
	 */
	static void backPressed(Activity activity) {
		View content = (contentRef != null) ? contentRef.get() : null;
		// Comparing roots keeps a back press on one screen from dropping the view that another
		// screen attached.
		if ((content != null) && (content.getRootView() == activity.getWindow().getDecorView())) {
			contentRef = null;
		}
	}
}
