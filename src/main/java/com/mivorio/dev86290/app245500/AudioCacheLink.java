/*
 * A ServiceConnection that AudioService binds to the cache service; getCachedPath is the only
 * reader of the bound service and returns null whenever it is absent.
 */
package com.mivorio.dev86290.app245500;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the cache service while it is bound, so the players and the ringtone service can find the
 * cached copy of a downloadable episode.
 */
final class AudioCacheLink implements ServiceConnection {

	/**
	 * Volatile so a thread calling getCachedPath sees the latest value set by the connect and
	 * disconnect callbacks.
	 */
	volatile AudioCacheService service;

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		if (binder instanceof ServiceBinder) {
			this.service = (AudioCacheService) ((ServiceBinder) binder).getService();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.service = null;
	}

	/**
	 * The cached file of a url, or null when the cache is not bound or has no complete copy.
	 */
	final String getCachedPath(String url) {
		// Read once into a local so a disconnect between the checks below cannot null it mid-call.
		AudioCacheService cache = this.service;
		if (cache != null && url != null && cache.isReady(url)) {
			String path = cache.getPath(url);
			// Even a ready entry is rejected when its file is gone from disk, so the player falls
			// back to the episode's address.
			if (path != null && path.length() > 0 && new java.io.File(path).exists()) {
				return path;
			}
		}
		return null;
	}
}
