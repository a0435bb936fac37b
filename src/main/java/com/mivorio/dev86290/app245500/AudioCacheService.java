/*
 * Runs as an Android service that owns the audio cache map and serves its reads and writes through
 * the CacheStore methods. It also coordinates three kinds of background work: downloads via
 * FileDownloader, cache saves via AudioCacheSaver and cache loads via AudioCacheLoader. Requests
 * arrive as start commands or as direct calls. Each job is launched with startService, and its
 * result returns as a broadcast to one of three receivers registered in onCreate. Those receivers
 * change the package-private fields here and call the broadcast methods to notify clients;
 * loadedFile, pendingFile, savingFile and loadingFile sequence switching between saved cache
 * files.
 */
package com.mivorio.dev86290.app245500;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Action names and extra keys shared by the intents this service sends and the ones it
     * receives; sender and receiver must use the same strings.
     */
    public final static String ACTION_START = "com.mivorio.dev86290.app245500.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.mivorio.dev86290.app245500.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.mivorio.dev86290.app245500.AudioCache.action.LOAD_CACHE";
    public final static String BROADCAST_CANCELLED = "com.mivorio.dev86290.app245500.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_SAVED = "com.mivorio.dev86290.app245500.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_LOADED = "com.mivorio.dev86290.app245500.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev86290.app245500.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev86290.app245500.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev86290.app245500.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DELETED = "com.mivorio.dev86290.app245500.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_STATUS_CHANGE = "com.mivorio.dev86290.app245500.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_ERROR = "com.mivorio.dev86290.app245500.AudioCache.broadcast.ERROR";
    public final static String EXTRA_FILENAME = "com.mivorio.dev86290.app245500.extra.FILENAME";
    public final static String EXTRA_FILE = "com.mivorio.dev86290.app245500.extra.FILE";
    public final static String EXTRA_FROM_URI = "com.mivorio.dev86290.app245500.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.mivorio.dev86290.app245500.extra.TO_PATH";
    public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev86290.app245500.extra.ERROR_MESSAGE";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev86290.app245500.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev86290.app245500.extra.ACCEPT_HEADER";
    public final static String EXTRA_OVERWRITE = "com.mivorio.dev86290.app245500.extra.OVERWRITE";
    public final static String EXTRA_AUTOPLAY = "com.mivorio.dev86290.app245500.extra.AUTOPLAY";
    public final static String EXTRA_STATUS = "com.mivorio.dev86290.app245500.extra.STATUS";
    public final static String EXTRA_AUDIO_CACHE = "com.mivorio.dev86290.app245500.extra.AUDIO_CACHE";
    public final static String ACTION_SET_ITEM = "com.mivorio.dev86290.app245500.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.mivorio.dev86290.app245500.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.mivorio.dev86290.app245500.AudioCache.action.DELETE";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Every CacheStore method delegates to this store. AudioCacheLoaderReceiver replaces it with
     * each loaded map and onDestroy sets it to null, which is why each delegate checks for null.
     */
    CacheStore cache;
    CacheListener listener;
    /**
     * Name of the cache file whose contents are in cache; empty until a load completes.
     */
    String loadedFile = "";
    /**
     * A file chosen by queueCache that waits for the current save to finish; empty when nothing
     * waits.
     */
    String pendingFile = "";
    /**
     * saving/savingFile and loading/loadingFile mark the save and load in progress. The start
     * methods set them, and the receivers reset them on any outcome.
     */
    boolean saving;
    String savingFile;
    boolean loading;
    String loadingFile;
    private final Handler handler = new Handler();

    // Cache Support
    public AudioCacheService() {
        super();
        // Gives the delegates a map before onCreate runs; onCreate keeps it unless it is null or
        // AudioCacheMap.EMPTY.
        cache = new AudioCacheMap();
    }

    @Override
    public void addListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isReady(String key) {
        // Each read falls back to a fixed value when cache is null: false, CacheState.NONE, -1, an
        // empty string or CacheItem.empty().
        return cache != null && cache.isReady(key);
    }

    @Override
    public boolean contains(String key) {
        return cache != null && cache.contains(key);
    }

    @Override
    public CacheState getState(String key) {
        return (cache == null ? CacheState.NONE : cache.getState(key));
    }

    @Override
    public int getInt(String key) {
        return (cache == null ? -1 : cache.getInt(key));
    }

    @Override
    public String getPath(String key) {
        return (cache == null ? "" : cache.getPath(key));
    }

    @Override
    public String getUrl(String key) {
        return (cache == null ? "" : cache.getUrl(key));
    }

    @Override
    public String getCacheDirectory() {
        return (cache == null ? "" : cache.getCacheDirectory());
    }

    @Override
    public CacheItem getItem(String key) {
        return (cache == null ? CacheItem.empty() : cache.getItem(key));
    }

    @Override
    public String getString(String key) { return (cache == null ? "" : cache.getString(key)); }

    @Override
    public void putInt(String key, int value) {
        // Writes are dropped without notice when there is no cache.
        if (cache != null) {
            cache.putInt(key, value);
        }
    }

    @Override
    public void putState(String key, CacheState state) {
        if (cache != null) {
            cache.putState(key, state);
        }
    }

    @Override
    public void putWithState(String key, int value, CacheState state) {
        if (cache != null) {
            cache.putWithState(key, value, state);
        }
    }

    @Override
    public void putBoolean(String key, boolean value) {
        if (cache != null) {
            cache.putBoolean(key, value);
        }
    }

    @Override
    public void putString(String key, String value) {
        if (cache != null) {
            cache.putString(key, value);
        }
    }

    /**
     * Returns true when a download was started or the file was already on hand. Returns false for
     * a null or empty fromUri, a null cache, or no connectivity; in the last case the item's state
     * is left unchanged.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A download is needed when overwrite is set, the item is not ready, or its path no
            // longer exists on disk. Example: overwrite false, isReady true and the file present
            // skip to the else branch, which only broadcasts ALREADY_IN_CACHE.
            if (overwrite || !cache.isReady(fromUri) || !new File(cache.getPath(fromUri)).exists()) {
                // ConnectivityChecker.init runs in onCreate, before any start command can reach
                // this call.
                if (ConnectivityChecker.isAvailable()) {
                    // Mark it as being queued
                    cache.putState(fromUri, CacheState.QUEUED);
                    // Create the folder if necessary
                    File folder = new File(cache.getCacheDirectory());
                    folder.mkdirs();
                    // Store the url for this item
                    String url = cache.getUrl(fromUri);
                    cache.putString(fromUri, url);
                    // Start a service to download the audio file
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                    // The accept header and the list of rejected MIME types are passed as extras
                    // for the downloader to apply.
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    intent.putExtra(EXTRA_OVERWRITE, overwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                    // Progress and the outcome come back as FileDownloader broadcasts to
                    // FileDownloaderReceiver. That receiver moves the item to DOWNLOADING and then
                    // to DOWNLOADED, CANCELLED or ERROR.
                    startService(intent);
                    result = true;
                }
            }
            else {
                // Already has the file, so just prepare it for player
                String path = cache.getPath(fromUri);
                // The item is set READY directly; no downloader runs, so no DOWNLOADING or
                // DOWNLOADED broadcast follows.
                cache.putState(fromUri, CacheState.READY);
                // Send the result back to the listener
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, path);
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(intent);
                result = true;
            }
        }
        return result;
    }

    /**
     * Switches the active cache file; a null or empty selection does nothing. Example: loadedFile
     * "a.dat" and selectedFile "b.dat" make b.dat pending and start saving a.dat. When
     * AudioCacheSaverReceiver sees the a.dat save end, it calls startLoad("b.dat").
     */
    public void queueCache(String selectedFile) {
        if (selectedFile != null && selectedFile.length() > 0) {
            // With nothing loaded there is nothing to save first, so the load starts at once.
            if (loadedFile == null || loadedFile.length() == 0) {
                // Nothing loaded yet, so just load the selected one
                startLoad(selectedFile);
            } else if (!selectedFile.equals(loadedFile)) {
                // Hold onto this file selection until the current one is saved,
                // then we'll switch to this
                pendingFile = selectedFile;
                // Save the loaded file in preparation for loading the pending file
                startSave(loadedFile);
            } else {
                // The selected category is the same as the one currently loaded, so nothing to do.
                pendingFile = "";
            }
        }
    } 


    
    // Download Support
    public void cancelDownload(String fromUri) {
        // Only an item in DOWNLOADING state gets a cancel request; a QUEUED item is left alone.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = cache.getState(fromUri);
            if (status == CacheState.DOWNLOADING) {
                // Cancel the downloader
                Intent intent = new Intent("com.mivorio.dev86290.app245500.FileDownloader.action.CANCEL");
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                // The state becomes CANCELLED only when FileDownloaderReceiver gets the
                // downloader's CANCELLED broadcast.
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any ready item, even when its path is empty or before the background delete
     * finishes. Returns false when the item is not ready or the input is null or empty.
     */
    public boolean deleteFile(String fromUri) {
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.isReady(fromUri)) {
                String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Deletion runs on a FileDeleteTask, whose FileDeleteCallback is given
                        // this service, the key and the path.
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteCallback(this, fromUri, path));
                        task.execute(path);
                    }
                    else {
                        // It's no longer downloaded, so mark it as such
                        cache.putBoolean(fromUri, false);
                        cache.putState(fromUri, CacheState.READY);
                    }
                }
                // Indicate that we attempted it (but since it was an asynchronous separate
                // thread, we don't know yet if it was a success or failure.
                result = true;
            }
        }
        return result;
    }
    
    // Save / Load cache to/from disk support
    void startSave(String filename) {
        // Refuses a null or empty name, a null cache, or the name already being saved, so repeat
        // requests for one file start nothing while its save runs.
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            // savingFile is set before the saver starts so AudioCacheSaverReceiver can match the
            // result broadcast to this request.
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    void startLoad(String filename) {
        // Same guards as startSave, checked against loadingFile. Asking for a different file while
        // one loads starts a second load, and AudioCacheLoaderReceiver then ignores the first
        // load's result.
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
           loading = true;
           loadingFile = filename;
            startService(intent);
            if (filename.equals(this.pendingFile)) {
                // Clear the pending selection if it matches
                pendingFile = "";
            }
        }
    }

    // Broadcast Send Methods
    void broadcastCancelled(String filename) {
        // All notifications are broadcasts with CATEGORY_DEFAULT, the category the receivers
        // registered in onCreate also filter on.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(String url, String filename, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, filename);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    void broadcastDeleted(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, filename);
        sendBroadcast(intent);
    }

    /**
     * This variant reports the file in EXTRA_FILE. The no-argument variant sends an empty
     * EXTRA_FILE, and the url variant sends EXTRA_FROM_URI and EXTRA_ERROR_MESSAGE without
     * EXTRA_FILE.
     */
    void broadcastError(String fileError) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, fileError);
        sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    void broadcastError(String url, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FROM_URI, url);
        sendBroadcast(intent);
    }

    void broadcastDownloading(String url, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, filename);
        sendBroadcast(intent);
    }

    void broadcastStatusChange(String url, CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name string; a null status throws here.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, url);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Must run before startDownload asks whether a connection is available.
        ConnectivityChecker.init(this);
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Only the current map carries this listener; a map installed later by a load does not.
        cache.addListener(new AudioCacheServiceListener(this));
        // Hook into the broadcasts from the file downloader
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev86290.app245500.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev86290.app245500.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev86290.app245500.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev86290.app245500.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        // Hook into the broadcasts for saving the cache
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev86290.app245500.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev86290.app245500.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev86290.app245500.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                // Registration also resets the save and load flags, so no job counts as in
                // progress when the receiver starts listening.
                saving = false;
                savingFile = "";
            }
        }
        // Hook into the broadcasts for loading the cache
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev86290.app245500.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev86290.app245500.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev86290.app245500.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Always save cache if app is shutdown or killed
        startSave(loadedFile);
        if (cache != null) {
            // Detaches the map's listener before the service drops the map.
            cache.addListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requires an intent with a non-null action; an unrecognised action falls through and does
        // nothing.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the default cache file; load uses the same
            // default.
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev86290.app245500_cache.dat";
            }
            startSave(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev86290.app245500_cache.dat";
            }
            startLoad(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do for this action
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // Missing extras default to no overwrite and no autoplay; startDownload returns
            // without doing anything for a null or empty url.
            startDownload(url, overwrite, autoplay);
        }
        else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(url);
        }
        // With START_NOT_STICKY, the system does not recreate a killed service just to redeliver
        // these commands.
        return START_NOT_STICKY;
    }
}
