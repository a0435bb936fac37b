/*
 * Receives control intents and maps each action string to a playback call on the AudioService
 * base. Most of the base's hooks are left empty here. When playback is prepared, the state becomes
 * Playing, a status line is set, and the notification is refreshed. Audio focus is asked for as
 * transient with ducking, and only while the service is not already focused.
 */
package com.mivorio.dev86290.app245500;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override protected final void onServiceReset() {  }
	@Override protected final void onQueueCleared() {  }
	@Override protected final void onPlayerProgress(String strURL, long ms) { }
	@Override protected final void onQueueChanged() {	}
	@Override protected final void onServiceStopped() {	}
	@Override protected final void onPlayerEvent(String strEvent) {	}
	@Override final void updateFocus() {
		// focusState changes only when focusHelper exists and the request succeeds; a refused
		// request leaves it unchanged, so a later call tries again.
		if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
			focusState = FocusState.Focused;
	}
	@Override final int getPlayerKind() { return 1; }
	@Override final int getAudioKind() { return AudioAttributes.CONTENT_TYPE_MUSIC; }
	@Override public final String getPlayAction() { return "com.mivorio.dev86290.app245500.soundboard.action.PLAY"; }
	@Override public final String getPauseAction() { return "com.mivorio.dev86290.app245500.soundboard.action.PAUSE"; }
	@Override public final String getStopAction() { return "com.mivorio.dev86290.app245500.soundboard.action.STOP"; }
	@Override public final String getSkipAction() { return "com.mivorio.dev86290.app245500.soundboard.action.SKIP"; }
	@Override public final String getRewindAction() { return "com.mivorio.dev86290.app245500.soundboard.action.REWIND"; }

	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override public IBinder onBind(Intent intent) { return new ServiceBinder(this); }

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		setPlaybackState(PlaybackState.Playing);
		
		// With a track titled "Rain", the status reads "Rain (playing)".
		updateStatus(getTrackTitle() + " (playing)");

		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		String strAction = intent.getAction();
		
		// Actions are compared in order; an action that matches none of these does nothing. The
		// URL action has no getter and is matched by its literal string.
		if (strAction.equals(getPlayAction()))
			startPlayback(intent);
		else if (strAction.equals(getPauseAction()))
			pausePlayback();
		else if (strAction.equals(getSkipAction()))
			skipPlayback();
		else if (strAction.equals(getStopAction()))
			stopPlayback();
		else if (strAction.equals(getRewindAction()))
			rewindPlayback();
		else if (strAction.equals("com.mivorio.dev86290.app245500.soundboard.action.URL"))
			playUrl(intent);
		
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new intents are waiting.
		return START_NOT_STICKY;
	}

	@Override final void startPlayback(Intent intent)
	{
		// restart from the beginning when already playing
		if (state == PlaybackState.Playing && mediaPlayer != null && mediaPlayer.supports(MediaAction.SEEK_TO))
			mediaPlayer.seekTo(0);
		
		// After the optional seek, control always passes to the base implementation.
		super.startPlayback(intent);
	}
}
