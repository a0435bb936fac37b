/*
 * Finishes a background cache save started by AudioCacheService.startSave and, when queueCache has
 * left a pendingFile, starts loading that file. Each SAVED, CANCELLED or ERROR broadcast is
 * checked against savingFile. On a match the service relays its own broadcast, then saving and
 * savingFile are cleared, and then pendingFile goes to startLoad. Switching files therefore always
 * runs save first and load second.
 */
package com.mivorio.dev86290.app245500;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev86290.app245500.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // Only the file currently being saved is handled; results for any other name are
            // dropped.
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                // Done with this file
                service.saving = false;
                service.savingFile = "";
                // The pending file is loaded whatever the save outcome. pendingFile is cleared
                // here even when startLoad declines because that same file is already loading.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    // Immediately start loading the pending file
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
        else if ("com.mivorio.dev86290.app245500.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastCancelled(filename);
                // Done with this file
                service.saving = false;
                service.savingFile = "";
                // A cancelled save still releases the pending load, so the switch to the selected
                // file goes ahead without a completed save.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    // Immediately start loading the pending file
                    service.startLoad(service.pendingFile) ;
                    service.pendingFile = "";
                }
            }
        }
        else if ("com.mivorio.dev86290.app245500.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastError();
                // Done with this file
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    // Immediately start loading the pending file
                    service.startLoad(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
