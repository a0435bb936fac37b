/*
 * Lists the states an episode passes through while it is cached or played, each tied to a string
 * resource for display.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;

/**
 * The state of one cached episode. Its name travels in the STATUS extra of the cache service's
 * STATUS_CHANGE broadcast and is read back with valueOf.
 */
public enum CacheState {
	NONE(R.string.status_none),
	QUEUED(R.string.status_queued),
	DOWNLOADING(R.string.status_downloading),
	DOWNLOADED(R.string.status_downloaded),
	CANCELLED(R.string.status_cancelled),
	ERROR(R.string.status_error),
	READY(R.string.status_ready),
	PLAYING(R.string.status_playing),
	PAUSED(R.string.status_paused),
	STOPPED(R.string.status_stopped),
	STREAMING(R.string.status_streaming);

	/**
	 * A string resource id, turned into text only in getLabel, so the label follows the given
	 * context's locale.
	 */
	private final int labelId;

	CacheState(int labelId) {
		this.labelId = labelId;
	}

	/**
	 * The status line text for this state.
	 */
	public String getLabel(Context context) {
		return context.getString(labelId);
	}
}
