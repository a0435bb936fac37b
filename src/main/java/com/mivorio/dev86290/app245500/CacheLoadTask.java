/*
 * Runs off the main thread to bring the cache service's per-URL records in line with the playlist
 * the podcast screen shows, then refreshes the list if any record changed. For each item it clears
 * the cached flag when storage is not mounted or the file is gone. When the playback service is
 * bound it also starts downloads for queued items while online, resets leftover playing or
 * streaming states to stopped, and writes the current item's playing, streaming or paused state.
 * Without a playback service only the cached-flag check runs, and either loop stops early once the
 * task is cancelled.
 */
package com.mivorio.dev86290.app245500;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.BaseAdapter;

final class CacheLoadTask extends AsyncTask {
    final Podcast4013 podcast;

    public CacheLoadTask(Podcast4013 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected final Object doInBackground(Object[] ps) {
        boolean changed = false;

        if (this.podcast.playlist != null && this.podcast.audioCacheService != null) {
            String extStorageState = Environment.getExternalStorageState();
            // Read-only media counts as mounted here, so cached files on it keep their cached
            // flag.
            boolean mounted = Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);

            boolean connected = ConnectivityChecker.isConnected();

            String path;
            boolean isCurrent;
            CacheItem record;
            CacheState cState;

            if (this.podcast.audioService != null) {
                boolean nowPlaying = this.podcast.playlist.isSamePlaylist(this.podcast.audioService.getPlaylist());
                // When the service holds another playlist, the empty item stands in as current,
                // and nowPlaying being false already keeps every entry from being treated as the
                // playing one.
                AudioItem current = nowPlaying ? this.podcast.audioService.getCurrentItem() : AudioItem.empty();

                int count = this.podcast.playlist.size();

                for (int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = this.podcast.playlist.getItem(i);

                    if (item != null) {
                        path = item.getUrl();
                        isCurrent = item.isSameAs(current);

                        if (this.podcast.audioCacheService.contains(path)) {
                            record = this.podcast.audioCacheService.getItem(path);

                            // A cached file that is no longer on storage is no longer cached.
                            if (record.isCached() && (mounted == false || !this.podcast.isCachedFilePresent(path))) {
                                this.podcast.audioCacheService.putBoolean(path, false);

                                changed = true;
                            }

                            cState = record.getState();

                            if (connected && cState == CacheState.QUEUED) {
                                // Only cacheable items whose media is not local are downloaded;
                                // local media is skipped even when queued.
                                if (item.isCacheable() && item.getMedia().isLocal() == false) {
                                    this.podcast.audioCacheService.startDownload(item.getUrl(), false, false);
                                }
                            }
                            else if ((cState == CacheState.PLAYING || cState == CacheState.STREAMING) && (nowPlaying == false || isCurrent == false)) {
                                // A PLAYING or STREAMING record left on an item the service is not
                                // currently on is reset to STOPPED, so only the current item stays
                                // marked active.
                                this.podcast.audioCacheService.putState(path, CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // Runs for the current item whether or not it had a cache record,
                        // overwriting its state; a service that is neither playing nor paused
                        // leaves the record as it was.
                        if (nowPlaying && isCurrent) {
                            if (this.podcast.audioService.isPlaying()) {
                                if (this.podcast.audioService.isStreaming()) {
                                    this.podcast.audioCacheService.putState(path, CacheState.STREAMING);

                                    changed = true;
                                }
                                else {
                                    this.podcast.audioCacheService.putState(path, CacheState.PLAYING);

                                    changed = true;
                                }
                            }
                            else if (this.podcast.audioService.isPaused()) {
                                this.podcast.audioCacheService.putState(path, CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                int count = this.podcast.playlist.size();

                for (int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = this.podcast.playlist.getItem(i);

                    if (item != null) {
                        path = item.getUrl();

                        // Same cached-file check as the bound branch; the && chain makes getItem
                        // run only after contains succeeds.
                        if (this.podcast.audioCacheService.contains(path)
                                && this.podcast.audioCacheService.getItem(path).isCached()
                                && (mounted == false || !this.podcast.isCachedFilePresent(path))) {

                            this.podcast.audioCacheService.putBoolean(path, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        // Autoboxed to Boolean and unboxed again in onPostExecute.
        return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // A cancelled run may still have changed records, but the adapter is refreshed only for
        // runs that completed.
        if (!this.isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter)this.podcast.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
