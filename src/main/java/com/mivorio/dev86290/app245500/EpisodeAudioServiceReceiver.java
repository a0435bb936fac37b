/*
 * Mirrors audio service broadcasts onto the episode screen. STATE_CHANGED drives the play
 * controls, the ticker and the status, but only when the player type and item match the shown
 * track; otherwise the controls drop back to stopped. POSITION_CHANGED moves the seek bar and
 * saves the position for that file. TRACK_CHANGED switches the shown track, and ERROR shows an
 * error status. All state it touches lives on the episode it was given.
 */
package com.mivorio.dev86290.app245500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors audio service broadcasts onto the episode screen: play state, position, track changes
 * and errors.
 */
public class EpisodeAudioServiceReceiver extends BroadcastReceiver {
    final Podcast4013_Episode episode;

	public EpisodeAudioServiceReceiver(
	        Podcast4013_Episode episode) {
        super();
        this.episode = episode;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev86290.app245500.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev86290.app245500.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev86290.app245500.extra.CURRENT_ITEM");
            // Applied only to player type 2, the type this screen sends, and only when the
            // service's item is the shown track. Any other state change resets the controls to
            // stopped.
            if ((playerType == 2) && (episode.playlist != null) && (currentItem != null)
                    && (episode.playlist.getCurrentIndex() == episode.trackIndex)
                    && currentItem.isSameAs(episode.playlist.getCurrentItem())) {
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                // Only Playing shows the controls in their playing form. Paused, Stopped and
                // Preparing all show them as not playing.
                episode.updatePlayControls(playbackState == PlaybackState.Playing);
                if (playbackState == PlaybackState.Playing) {
                    episode.updateSeekBar();
                    episode.stopTicker();
                    episode.showStatus(episode.statusOrDefault(episode.getCurrentFile(), CacheState.PLAYING));
                } else if (playbackState == PlaybackState.Paused) {
                    // This receiver starts the ticker only on Paused. It stops the ticker on
                    // Playing, Stopped and Preparing, and in the mismatch branch.
                    episode.startTicker();
                    episode.showStatus(CacheState.PAUSED);
                } else if (playbackState == PlaybackState.Stopped) {
                    episode.resetProgress();
                    episode.stopTicker();
                    episode.showStatus(episode.statusOrDefault(episode.getCurrentFile(), CacheState.STOPPED));
                } else if (playbackState == PlaybackState.Preparing) {
                	episode.stopTicker();
                	if(episode.playlist != null) {
                		// Buffering is shown only for a downloadable item whose URL the cache
                		// cannot serve yet. This includes the case where the episode has no cache
                		// service.
                		AudioItem current = episode.playlist.getItem(episode.trackIndex);
                		if(current != null && current.isDownloadable()) {
                			if (episode.audioCacheService == null || !episode.audioCacheService.isReady(current.getUrl())) {
                				episode.setStatusText(episode.getString(R.string.buffering));
                			}
                		}
                	}
                }
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    episode.updateGotoItem();
                }
            } else {
                episode.resetProgress();
                episode.updatePlayControls(false);
                episode.stopTicker();
            }
        } else if("com.mivorio.dev86290.app245500.broadcast.POSITION_CHANGED".equals(action)) {
            String forFile = intent.getStringExtra("com.mivorio.dev86290.app245500.extra.FILE");
            // isCurrentFile decides the match here, where the other branches and receivers compare
            // strings directly.
            if(episode.isCurrentFile(forFile)) {
                int position = intent.getIntExtra("com.mivorio.dev86290.app245500.extra.SEEK_POSITION", 0);
                // The bar and time text update only when getSeekBar returns a bar. The position is
                // still saved without one.
                if(episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(TimeFormat.formatPosition(position));
                }
                if (episode.audioCacheService != null) {
                    // Position changes are also stored per file, so restoreProgress and
                    // updateSeekBar can resume there later.
                    episode.audioCacheService.putInt(forFile, position);
                }
            }
        } else if("com.mivorio.dev86290.app245500.broadcast.TRACK_CHANGED".equals(action)) {
            // A missing extra gives -1. That value is passed to showTrack unless trackIndex is
            // also -1.
            int newTrack = intent.getIntExtra("com.mivorio.dev86290.app245500.extra.TRACK_INDEX", -1);
            // Follows the service to its new track unless it is the one already shown.
            if(newTrack != episode.trackIndex) {
                episode.showTrack(newTrack);
            }
    	} else if ("com.mivorio.dev86290.app245500.broadcast.ERROR".equals(action)) {
			// The ERROR status appears only while the episode holds an audio service. The
			// broadcast names no file, so it is not checked against the shown track.
			if (episode.audioService != null) {
				episode.showStatus(CacheState.ERROR);
			}
        }
    }
}
