/*
 * An IntentService that saves a cache map on its worker thread, handling requests one at a time in
 * arrival order. The file name of each request is echoed in the result broadcast so the caller can
 * match it; AudioCacheLoader reads the file back.
 */
package com.mivorio.dev86290.app245500;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in EXTRA_AUDIO_CACHE to the app's private file named by
 * EXTRA_FILENAME on a worker thread, then broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev86290.app245500.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev86290.app245500.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev86290.app245500.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set when the service is destroyed. A save not yet begun then leaves the file as it is.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map arrives parcelled and is rebuilt through AudioCacheMap.CREATOR before being
        // written in the stream format.
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        if (filename == null || filename.length() == 0 || cache == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        // Checked before the file is opened, since opening in MODE_PRIVATE already empties an
        // existing file, so a cancelled save leaves the old contents intact.
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                cache.writeTo(out);
            } finally {
                // close flushes the buffered stream; SAVED goes out only after it returns, so a
                // failed flush ends in ERROR instead.
                out.close();
            }
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
