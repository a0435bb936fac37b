/*
 * Completion callback for deleting a cached audio file, carrying the cache key and file path it
 * was created with.
 */
package com.mivorio.dev86290.app245500;

final class FileDeleteCallback implements DeleteListener {
	final AudioCacheService service;
    final String key;
    final String path;

    FileDeleteCallback(AudioCacheService service, String key, String path) {
        this.service = service;
        this.key = key;
        this.path = path;
    }

    @Override
    public final void onDeleteFinished(boolean deleted) {
        // On success, the key's boolean flag is cleared and its state set to READY before the
        // deletion is broadcast. On failure, the cache is left unchanged and only an error naming
        // the path is broadcast.
        if (deleted) {
            this.service.cache.putBoolean(this.key, false);
            this.service.cache.putState(this.key, CacheState.READY);
            this.service.broadcastDeleted(this.key, this.path);
            return;
        }
        this.service.broadcastError(this.key, "Unable to delete file: '" + this.path + "'");
    }
}
