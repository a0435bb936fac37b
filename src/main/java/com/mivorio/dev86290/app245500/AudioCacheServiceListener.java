/*
 * Forwards each cache state change straight to its service. The change is broadcast first, then
 * handed to the service's listener when one is set.
 */
package com.mivorio.dev86290.app245500;

final class AudioCacheServiceListener implements CacheListener {
	final AudioCacheService service;

	AudioCacheServiceListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public final void onStateChanged(String handle, CacheState state) {
        this.service.broadcastStatusChange(handle, state);
        if (this.service.listener != null) {
            this.service.listener.onStateChanged(handle, state);
        }
	}
}
