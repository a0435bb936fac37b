/*
 * Turns FileDownloader result broadcasts into cache updates and client notifications for
 * AudioCacheService. Each broadcast names its url in EXTRA_FROM_URI, and only urls already present
 * in the service's cache are handled. The receiver sets that item's state to DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. It relays every case except CANCELLED through the service's
 * broadcast methods.
 */
package com.mivorio.dev86290.app245500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev86290.app245500.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // The cache is read directly, without the service's null checks; onDestroy unregisters
            // this receiver before it sets cache to null.
            if (url != null && url.length() > 0 && service.cache.contains(url)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                service.cache.putState(url, CacheState.DOWNLOADING);
                service.broadcastDownloading(url, filename);
            }
        }
        if ("com.mivorio.dev86290.app245500.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (url != null && url.length() > 0 && service.cache.contains(url)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                // Sets the flag that deleteFile clears when the file is no longer on disk.
                service.cache.putBoolean(url, true);
                service.cache.putState(url, CacheState.DOWNLOADED);
                // The autoplay flag from the original download request is passed on unchanged.
                boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                service.broadcastDownloaded(url, filename, autoplay);
            }
        }
        else if ("com.mivorio.dev86290.app245500.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (url != null && url.length() > 0 && service.cache.contains(url)) {
                // A cancellation only updates the item's state; no broadcast goes to clients.
                service.cache.putState(url, CacheState.CANCELLED);
            }
        }
        else if ("com.mivorio.dev86290.app245500.FileDownloader.broadcast.ERROR".equals(action)) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (url != null && url.length() > 0 && service.cache.contains(url)) {
                service.cache.putState(url, CacheState.ERROR);
                String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                // With a message, clients get both the url and the text; without one they get the
                // generic error with an empty EXTRA_FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    service.broadcastError(url, errorMessage);
                }
                else {
                    service.broadcastError();
                }
            }
        }
    }
}
