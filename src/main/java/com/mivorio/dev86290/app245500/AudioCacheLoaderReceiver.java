/*
 * Applies the results of a background cache load to the shared AudioCacheService state.
 * AudioCacheService.startLoad records loadingFile and starts the loader. This receiver, registered
 * in the service's onCreate, checks each LOADED, CANCELLED or ERROR broadcast against that name.
 * On a match it updates loadedFile, cache and pendingFile, relays a broadcast of the service's
 * own, and clears the loading flags so a later load can start.
 */
package com.mivorio.dev86290.app245500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev86290.app245500.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // Broadcasts for any file other than the one now loading are ignored, so a late result
            // from an earlier load cannot overwrite the current cache.
            if (filename != null && filename.equals(service.loadingFile)) {
                service.loadedFile = filename;
                // Load the cache with the new data
                service.cache = (AudioCacheMap)intent.getParcelableExtra(
                        AudioCacheService.EXTRA_AUDIO_CACHE);
                if (filename.equals(service.pendingFile)) {
                    // The pending file has been loaded, so no longer pending
                    service.pendingFile = "";
                }
                // Hook up the listener on the loaded map
                service.cache.addListener(
                        new AudioCacheReceiverListener(this));
                // Clients hear LOADED while loadingFile still names this file; the flags are
                // cleared only afterwards.
                service.broadcastLoaded(filename);
                // Done with this file
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("com.mivorio.dev86290.app245500.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                // Done with this file
                service.loading = false;
                service.loadingFile = "";
            }

        }
        else if ("com.mivorio.dev86290.app245500.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                // Done with this file
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
