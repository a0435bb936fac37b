/*
 * Updates a podcast screen from the audio service's broadcasts, but only while that screen's
 * playlist is the one playing. A state change redraws the list and the playback view. A position
 * change moves the seek bar and the elapsed-time text. A now-playing change reloads the title from
 * the bound service, and an error puts its message in place of the title. Track changes are
 * received but change nothing here.
 */
package com.mivorio.dev86290.app245500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AudioServiceReceiver extends BroadcastReceiver
{

    /**
     * The screen this receiver writes to; its seekBar, timeCurrentView and audioService fields are
     * read and set directly.
     */
    final Podcast4013 podcast;

    public AudioServiceReceiver(Podcast4013 podcasthost) {
        super();
        podcast = podcasthost;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Broadcasts that arrive while another playlist plays change nothing on this screen.
        if (podcast.isPlayingThisPlaylist()) {
            if ("com.mivorio.dev86290.app245500.broadcast.STATE_CHANGED".equals(action)) {
                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                podcast.refreshPlaybackView();
            } else if ("com.mivorio.dev86290.app245500.broadcast.POSITION_CHANGED".equals(action)) {
                if (podcast.seekBar != null) {
                    // A missing extra gives 0, so both the bar and the time text show the start.
                    int progress = intent.getIntExtra("com.mivorio.dev86290.app245500.extra.SEEK_POSITION", 0);
                    podcast.seekBar.setProgress(progress);

                    // The time view is looked up once and kept on the podcast, so later position
                    // broadcasts reuse it.
                    if (podcast.timeCurrentView == null) {
                        podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
                    }

                    if (podcast.timeCurrentView != null) {
                        podcast.timeCurrentView.setText(TimeFormat.formatPosition(progress));
                    }
                }
            } else if ("com.mivorio.dev86290.app245500.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (podcast.audioService != null) {
                    podcast.setTrackTitle(podcast.audioService.getNowPlaying());
                }
            } else if (!"com.mivorio.dev86290.app245500.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.mivorio.dev86290.app245500.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.ERROR_MESSAGE");
                    // An error without a message leaves the current title as it was.
                    if (errorMessage != null) {
                        podcast.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
