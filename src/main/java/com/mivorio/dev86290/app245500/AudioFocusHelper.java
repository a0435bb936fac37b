/*
 * Wraps the system AudioManager for music-stream focus requests and turns raw focus-change codes
 * into AudioFocusCallback calls. The helper registers itself as the change listener, so the same
 * instance must be passed to both request and abandon.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	AudioManager audioManager;
	AudioFocusCallback listener;
	
	public AudioFocusHelper(Context ctx, AudioFocusCallback callback) 
	{
		audioManager =  (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		this.listener = callback;
	}
	
	/**
	 * True only when AudioManager returns AUDIOFOCUS_REQUEST_GRANTED.
	 */
	public final boolean abandonFocus() 
	{
		return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this));
	}
	
	/**
	 * duration is passed straight through as the focus gain type, and the result is true only when
	 * the request is granted at once.
	 */
	public final boolean requestFocus(int duration)
	{
		return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, duration));
	}

	public final void onAudioFocusChange(int focusChange) {
		// With no callback set, focus changes are ignored.
		if (listener != null) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				listener.onFocusGained();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			// Permanent and transient loss both report canDuck false. Only the can-duck transient
			// loss reports true, and any other code falls through with no call.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				listener.onFocusLost(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				listener.onFocusLost(true);
			}
		}
	}
}
