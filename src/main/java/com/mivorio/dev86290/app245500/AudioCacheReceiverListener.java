/*
 * Forwards cache state changes to the service that owns the receiver. Each change is broadcast
 * first and then passed to the service's optional listener.
 */
package com.mivorio.dev86290.app245500;

final class AudioCacheReceiverListener implements CacheListener {
	final AudioCacheLoaderReceiver receiver;

	AudioCacheReceiverListener(AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}
	

	@Override
	public final void onStateChanged(String handle, CacheState state) {
		this.receiver.service.broadcastStatusChange(handle, state);
        // The listener is optional, so a null listener only skips the second step and the
        // broadcast still happens.
        if (this.receiver.service.listener != null) {
            this.receiver.service.listener.onStateChanged(handle, state);
        }
	}
}
