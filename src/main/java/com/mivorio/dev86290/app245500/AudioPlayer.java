/*
 * A MediaPlayer subclass that tracks its own prepared flag, set in onPrepared and cleared by reset
 * and stop. AudioService sets the live flag for each track, and supports combines both so callers
 * can skip calls the player would reject.
 */
package com.mivorio.dev86290.app245500;

import android.media.MediaPlayer;

/**
 * The media player of AudioService. It knows whether it holds a prepared track, and whether that
 * track is a live stream, so callers can ask what it supports before calling it.
 */
final class AudioPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener {

	boolean prepared;
	boolean live;
	private MediaPlayer.OnPreparedListener listener;

	AudioPlayer() {
		super();
		// super's setter registers this object for the prepare event; the override below only
		// stores the caller's listener, which onPrepared calls after marking the player prepared.
		super.setOnPreparedListener(this);
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		this.listener = listener;
	}

	public final void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (listener != null) {
			listener.onPrepared(mp);
		}
	}

	@Override
	public void reset() {
		// Cleared together with the reset so isReady in AudioService turns false at once.
		prepared = false;
		super.reset();
	}

	@Override
	public void stop() throws IllegalStateException {
		prepared = false;
		super.stop();
	}

	/**
	 * Pausing needs a prepared track; seeking also needs one that is not a live stream.
	 */
	final boolean supports(MediaAction action) {
		switch (action) {
		case SEEK_TO:
			return prepared && !live;
		case PAUSE:
			return prepared;
		default:
			return false;
		}
	}
}
