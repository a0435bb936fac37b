/*
 * Connects the podcast list screen to the playback service. On connect it stores the service on
 * the shared Podcast4013 fields, marks it bound and redraws playback, then reconciles the screen's
 * playlist with the one the service already holds. An empty service playlist is replaced with the
 * screen's. A matching one is adopted. A different, non-empty one is left as it is.
 */
package com.mivorio.dev86290.app245500;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Podcast4013   podcast;

    AudioServiceConnection(Podcast4013 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.podcast.audioService = (AudioService)((ServiceBinder)service).getService();
        this.podcast.serviceBound = true;

        this.podcast.refreshPlaybackView();

        if (this.podcast.playlist != null && this.podcast.audioService != null) {
            Playlist p = this.podcast.audioService.getPlaylist();

            // The screen's playlist is handed over only when the service has none, so a different
            // list already in the service is not replaced.
            if (p == null || p.size() == 0) {
                this.podcast.audioService.setPlaylist(this.podcast.playlist);
                this.podcast.audioService.refresh();
                this.podcast.audioService.setRepeatMode(this.podcast.currentRepeatMode());
            }
            else if (this.podcast.playlist.isSamePlaylist(p)){
                // Adopting the service's instance makes the screen, its adapter and the service
                // all refer to one playlist object.
                this.podcast.playlist = p;
                this.podcast.audioService.refresh();
                this.podcast.audioService.setRepeatMode(this.podcast.currentRepeatMode());

                this.podcast.currentRepeatMode();

                PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();

                if (adapter != null)
                    adapter.setPlaylist(p);
            }

            this.podcast.currentRepeatMode();

            Podcast4013.updateControls(this.podcast);
        }

        this.podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.podcast.serviceBound = false;
    }
}
