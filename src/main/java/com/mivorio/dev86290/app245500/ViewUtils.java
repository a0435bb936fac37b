/*
 * Static lookup helper that accepts a null parent: the search is then skipped and null is returned
 * instead of throwing.
 */
package com.mivorio.dev86290.app245500;

import android.view.View;

final class ViewUtils {

	private ViewUtils() {
	}

	/**
	 * The view with the given id at or below parent, or null.
	 */
	static View findView(View parent, int id) {
		View result = null;
		if (parent != null) {
			result = parent.findViewById(id);
		}
		return result;
	}
}
