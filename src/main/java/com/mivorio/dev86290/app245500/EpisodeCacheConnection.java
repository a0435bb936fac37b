/*
 * Connects the episode screen to the cache service. On connect it queues the named cache file,
 * shows the cached status of this episode's track and refreshes the menu. Saved progress is
 * restored from the cache only when the playback service is not already on this exact track,
 * because in that case the position comes from the service.
 */
package com.mivorio.dev86290.app245500;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection implements ServiceConnection {
    final Podcast4013_Episode episode;

    EpisodeCacheConnection(Podcast4013_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.episode.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        this.episode.cacheBound = true;

        if (this.episode.audioCacheService != null) {
            this.episode.audioCacheService.queueCache("Podcast4013_cache.dat");

            if (this.episode.playlist != null) {
                AudioItem item = this.episode.playlist.getItem(this.episode.trackIndex);

                if (item != null) {
                    this.episode.refreshStatus(item.getUrl());

                    boolean match = false;

                    if (this.episode.audioService != null && this.episode.playlist.isSamePlaylist(this.episode.audioService.getPlaylist()) && this.episode.audioService.getCurrentIndex() == this.episode.trackIndex)
                        match = true;

                    if (!match)
                        this.episode.restoreProgress(item.getUrl());
                }

                this.episode.updateMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.episode.cacheBound = false;
        // Clearing the reference makes later callers see a null service rather than a disconnected
        // one.
        this.episode.audioCacheService = null;
    }
}
