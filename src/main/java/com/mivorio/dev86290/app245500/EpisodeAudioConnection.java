/*
 * Connects the episode screen to the playback service and reconciles playlists on connect. If the
 * screen has a playlist, it is handed to the service when the service's is empty, or when it is a
 * different list that is not preparing, playing or paused; when both are the same list, the screen
 * adopts the service's copy. Without a screen playlist, the service's playlist is adopted in mode
 * 2 when its owner matches this screen's class, and its current track is shown. Disconnect clears
 * both the flag and the service reference.
 */
package com.mivorio.dev86290.app245500;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeAudioConnection implements ServiceConnection {
    final Podcast4013_Episode episode;

    EpisodeAudioConnection(Podcast4013_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.episode.audioService = (AudioService)((ServiceBinder)service).getService();

        if (this.episode.audioService != null) {
            this.episode.serviceBound = true;
            this.episode.updateSeekBar();

            Playlist p;

            if (this.episode.playlist != null) {
                p = this.episode.audioService.getPlaylist();

                if (p == null || p.size() == 0) {
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.refresh();
                }
                else if (episode.playlist.isSamePlaylist(p)) {
                    this.episode.playlist = p;
                }
                else if (p.getState() != PlaybackState.Preparing && p.getState() != PlaybackState.Playing && p.getState() != PlaybackState.Paused) {
                    // A different playlist is replaced only while it is not preparing, playing or
                    // paused, so active playback of another list carries on.
                    this.episode.audioService.setPlaylist(this.episode.playlist);
                    this.episode.audioService.refresh();
                }

                this.episode.invalidateOptionsMenu();

                // The ticker starts only when the screen's current track is this episode's, the
                // service is paused and both sides point at the same item.
                if (this.episode.audioService != null
                        && this.episode.playlist.getCurrentIndex() == this.episode.trackIndex
                        && this.episode.audioService.state == PlaybackState.Paused) {

                    AudioItem item = this.episode.playlist.getCurrentItem();

                    if (item != null && item.isSameAs(this.episode.audioService.getCurrentItem()))
                        this.episode.startTicker();
                }
            }
            else {
                p = this.episode.audioService.getPlaylist();

                if (p != null && 0 < p.size()) {
                    if (this.episode.audioService.getMode() == 2) {
                        String className = this.episode.getClass().getName();

                        // The owner matches either by exact class name or by the class name
                        // containing the owner key.
                        if (className.equals(p.getOwnerName()) || className.contains(p.getOwnerKey())) {
                            this.episode.playlist = p;
                            this.episode.showTrack(this.episode.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.episode.serviceBound = false;
        this.episode.audioService = null;
    }
}
