/*
 * Preference screen inflated from podcast_preferences; getPlayMode reads the PLAY_MODE key from
 * the default shared preferences.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The podcast preferences: how downloadable episodes are played. Both podcast screens read the
 * choice back with getPlayMode in onStart.
 */
public class PodcastPreferences extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}

	/**
	 * STREAM until another mode is chosen. The stored value is a PlayMode name.
	 */
	static PlayMode getPlayMode(Context context) {
		String mode = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("com.mivorio.dev86290.app245500.pref.PLAY_MODE", PlayMode.STREAM.name());
		// A stored string that names no PlayMode constant, such as one left after a rename, makes
		// valueOf throw IllegalArgumentException.
		return PlayMode.valueOf(mode);
	}
}
