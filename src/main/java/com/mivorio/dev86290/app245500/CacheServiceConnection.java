/*
 * Connects the podcast list screen to the cache service. On connect it stores the service, has it
 * queue the named cache file, turns on auto-advance when the playback service already holds the
 * screen's playlist, and gives the list adapter the cache store. On disconnect the flag and cache
 * state are cleared and the adapter loses its store.
 */
package com.mivorio.dev86290.app245500;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Podcast4013   podcast;

    CacheServiceConnection(Podcast4013 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.podcast.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        this.podcast.cacheBound = true;

        this.podcast.audioCacheService.queueCache("Podcast4013_cache.dat");
        this.podcast.currentRepeatMode();
        if (this.podcast.audioService != null && this.podcast.playlist != null && this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist()))
            this.podcast.audioService.setAutoAdvance(true);

        PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();

        if (adapter != null)
            adapter.setCacheStore(this.podcast.audioCacheService);

        Podcast4013.updateControls(this.podcast);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.podcast.cacheBound = false;

        Podcast4013.clearCacheState(this.podcast);

        this.podcast.currentRepeatMode();

        PlaylistAdapter adapter = (PlaylistAdapter)this.podcast.getListAdapter();

        // Passing null detaches the adapter from the service that went away.
        if (adapter != null)
            adapter.setCacheStore(null);
    }
}
