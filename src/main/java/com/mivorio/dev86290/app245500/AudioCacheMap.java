/*
 * Keeps the download record of each episode URL: its state, a position, the file path inside the
 * cache directory, the URL, a free string and whether the file is fully cached. Readers return
 * defaults for unknown URLs, while writers create the record on first use through obtain. The map
 * has two serialized forms with the same field order: a Parcel, used to pass it between services
 * in intents, and a DataOutputStream, used by AudioCacheSaver and read back by AudioCacheLoader.
 * All access to the records goes through this object's lock.
 */
package com.mivorio.dev86290.app245500;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore that AudioCacheService holds: one CacheItem per episode URL, its files kept in
 * one cache directory on external storage. A put that changes a state tells the listener.
 * Parcelled to AudioCacheSaver and back from AudioCacheLoader, which keep it in a file.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator CREATOR = new AudioCacheMapCreator();

    /**
     * Keyed by episode URL and touched only inside synchronized methods; obtain is called only
     * from them.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private final String cacheDirectory;
    /**
     * A single listener: addListener replaces any earlier one.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        // Fixed at creation and carried through both serialized forms, so a map read back keeps
        // the directory it was made with.
        cacheDirectory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev86290.app245500/cache").getAbsolutePath();
    }

    AudioCacheMap(Parcel in) {
        cacheDirectory = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            // Fields are read in exactly the order writeToParcel writes them: the state travels as
            // its enum name, and the cached flag as an int, 0 for false.
            CacheState state = CacheState.valueOf(in.readString());
            int position = in.readInt();
            String path = in.readString();
            String url = in.readString();
            String string = in.readString();
            boolean cached = in.readInt() != 0;
            items.put(key, new CacheItem(state, position, path, url, string, cached));
        }
    }

    /**
     * Reads a map that writeTo wrote.
     */
    AudioCacheMap(DataInputStream in) throws IOException {
        // Mirrors writeTo field for field; changing one side without the other breaks every saved
        // cache file.
        cacheDirectory = in.readUTF();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            // valueOf throws IllegalArgumentException for a stored name that is not a CacheState.
            CacheState state = CacheState.valueOf(in.readUTF());
            int position = in.readInt();
            String path = in.readUTF();
            String url = in.readUTF();
            String string = in.readUTF();
            boolean cached = in.readBoolean();
            items.put(key, new CacheItem(state, position, path, url, string, cached));
        }
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(cacheDirectory);
        // The count goes first so readers know how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
            out.writeUTF(item.path);
            out.writeUTF(item.url);
            out.writeUTF(item.string);
            out.writeBoolean(item.cached);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeString(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.position);
            out.writeString(item.path);
            out.writeString(item.url);
            out.writeString(item.string);
            out.writeInt(item.cached ? 1 : 0);
        }
    }

    /**
     * The record for the key, made on first use: no state, position 0, and a file in the cache
     * directory named after the URL.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // For a URL ending in /ep1.mp3 the name is its hash code in hex, a dash, then ep1.mp3,
            // so two URLs ending in the same file name usually get different files.
            String name = Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
            // New records start with state NONE and cached false, so isReady stays false until
            // putBoolean sets true.
            item = new CacheItem(CacheState.NONE, 0, new File(cacheDirectory, name).getAbsolutePath(), key, "", false);
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized void addListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Ready when the file has been downloaded into the cache.
     */
    @Override
    public synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives the shared empty item instead of null and creates no record; only
        // the put methods create records.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized int getInt(String key) {
        CacheItem item = items.get(key);
        // -1 tells an unknown key apart from a known one at position 0.
        return item != null ? item.position : -1;
    }

    @Override
    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public synchronized String getUrl(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.url : "";
    }

    @Override
    public synchronized String getString(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.string : "";
    }

    @Override
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    @Override
    public synchronized void putInt(String key, int value) {
        // The plain puts create the record if needed but leave the state as it is, so they never
        // notify the listener.
        obtain(key).position = value;
    }

    @Override
    public synchronized void putWithState(String key, int value, CacheState state) {
        obtain(key).position = value;
        // putState takes the same lock again, which Java allows, and notifies only when the state
        // really changes.
        putState(key, state);
    }

    @Override
    public synchronized void putState(String key, CacheState state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                // The listener runs while this map's lock is held, so it must not wait on another
                // thread that needs the map.
                listener.onStateChanged(key, state);
            }
        }
    }

    @Override
    public synchronized void putString(String key, String value) {
        obtain(key).string = value;
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        obtain(key).cached = value;
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }
}
