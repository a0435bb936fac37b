/*
 * An IntentService that loads the saved cache map from the app's private files on its worker
 * thread. Each request names the file, and the result broadcast carries the same name so a
 * receiver can match the answer to its request. It pairs with AudioCacheSaver, which writes the
 * same binary format through AudioCacheMap.writeTo.
 */
package com.mivorio.dev86290.app245500;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the file named by EXTRA_FILENAME on a
 * worker thread and broadcasts LOADED with it in EXTRA_AUDIO_CACHE, or CANCELLED or ERROR.
 * A file not written yet loads as a new, empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev86290.app245500.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev86290.app245500.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev86290.app245500.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set when the service is destroyed. A load then ends with CANCELLED instead of LOADED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Without a name there is nothing to read, so ERROR goes out carrying the null or empty
        // name.
        if (filename == null || filename.length() == 0) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        AudioCacheMap cache;
        try {
            if (getFileStreamPath(filename).exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    // The map reads its fields in the order writeTo wrote them; a truncated file
                    // throws EOFException, an IOException, and ends in ERROR.
                    cache = new AudioCacheMap(in);
                } finally {
                    // Closed in finally so the file is released even when reading fails.
                    in.close();
                }
            } else {
                cache = new AudioCacheMap();
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        // Checked only after reading, so a destroy during the read still lets it finish, but the
        // map is dropped and CANCELLED is sent instead.
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        Intent loaded = new Intent();
        loaded.setAction(BROADCAST_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The map travels as a Parcelable extra, written by writeToParcel and rebuilt through
        // CREATOR on the receiving side.
        loaded.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(loaded);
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
