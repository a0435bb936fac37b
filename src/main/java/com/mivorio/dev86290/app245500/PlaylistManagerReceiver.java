/*
 * Turns PlaylistManager broadcasts into changes on the Podcast4013 screen passed to the
 * constructor. A loaded or expanded playlist becomes the host's playlist, with repeat off and the
 * host's current shuffle mode, and is attached to the service and shown in the list. When the
 * service had no playlist or held the old one, the new playlist is also handed to the audio
 * service and refreshed. A not-loaded broadcast asks the host to expand the playlist. All work
 * runs in onReceive on the host's shared state, podcast.playlist and podcast.audioService.
 */
package com.mivorio.dev86290.app245500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver
{
    final Podcast4013 podcast;

    public PlaylistManagerReceiver(Podcast4013 podcasthost) {
        super();
        podcast = podcasthost;
    }

    public void onReceive(Context context, Intent intent)
    {
        boolean wasPlaying = false;
        String action = intent.getAction();

        if ("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (podcast.audioService != null) {
                // Computed before podcast.playlist is replaced, so it compares the service's
                // playlist with the old one, and it is true when the service has none. With no
                // service it stays false, so the audio service is only used at the end when it
                // existed here.
                wasPlaying = podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist);
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.currentShuffleMode();
            Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST");

            // A broadcast without the playlist extra changes nothing.
            if (newPlaylist != null) {
                podcast.playlist = newPlaylist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);

                podcast.attachPlaylistToService(podcast.playlist);

                podcast.applyListState(podcast.getListView());
                // Only this loaded branch saves; the expanded branch below does not call
                // savePlaylist.
                podcast.savePlaylist();
                if (wasPlaying) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }

                podcast.invalidateOptionsMenu();
            }
         } else if ("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            podcast.expandPlaylist();
        } else if ("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (podcast.audioService != null) {
                wasPlaying = podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist);
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = podcast.currentShuffleMode();
            Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.PLAYLIST");

            if (newPlaylist != null) {
                podcast.playlist = newPlaylist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);

                podcast.attachPlaylistToService(podcast.playlist);

                podcast.applyListState(podcast.getListView());
                if (wasPlaying) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }

                podcast.invalidateOptionsMenu();
            }

            // Runs whether or not the broadcast carried a playlist, so the refresh indicator
            // always stops.
            podcast.hideRefreshProgress();
        } else if (!"com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            if ("com.mivorio.dev86290.app245500.Podcast4013.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev86290.app245500.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status string that is not a PlaylistStatus name makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING is handled; other statuses are ignored.
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            podcast.hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
}
