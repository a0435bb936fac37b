/*
 * Serialises a Playlist to a JSON document and reads it back from the app's private files,
 * recording the write time in timestamp. load builds a new Playlist and assigns it only after the
 * whole file has been read and parsed, so a failure or a cancel leaves the previous playlist in
 * place. state moves through RUNNING to DONE or ERROR during load and is checked for CANCELLED
 * between buffer reads.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A playlist saved as JSON with the time it was written. The state follows a load or a write,
 * and a load that sees CANCELLED stops.
 */
public final class PlaylistCache {

    /**
     * Volatile, so a CANCELLED value set from another thread is seen between reads. load
     * overwrites the field with RUNNING when it starts, so a CANCELLED set before then does not
     * stop it.
     */
    volatile TaskState state = TaskState.PENDING;
    /**
     * Milliseconds since the epoch, taken at the last write or read back from the file.
     */
    long timestamp;
    Playlist playlist;

    public PlaylistCache() {
    }

    public PlaylistCache(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    public void load(Context context, String fileName) throws IOException {
        state = TaskState.RUNNING;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Opens the file in the app's private file directory. The finally block closes the stream
        // even when a read fails.
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Cancellation is checked before each 8 KB read, so a cancel takes effect after at
            // most one more buffer.
            while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // A cancelled load returns quietly, without touching playlist or state and without
        // throwing.
        if (isCancelled()) {
            return;
        }
        try {
            // Every key is required: getString, getLong and getInt throw JSONException on a
            // missing key, so a file that lacks any field is rejected as a whole.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Playlist list = new Playlist();
            timestamp = json.getLong("timestamp");
            list.id = json.getString("id");
            list.title = json.getString("title");
            list.description = json.getString("description");
            list.author = json.getString("author");
            list.artwork = json.getString("artwork");
            list.options = json.getString("options");
            list.baseFolder = json.getString("baseFolder");
            list.ownerName = json.getString("ownerName");
            // An unknown enum name throws IllegalArgumentException, which is caught below in the
            // same way as a JSON error.
            list.source = PlaylistSource.valueOf(json.getString("source"));
            list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // The play state is not stored, so a loaded playlist starts Stopped. currentIndex is
            // taken as written, with no range check.
            list.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItemBuilder builder = new AudioItemBuilder();
                builder.title = item.getString("title");
                builder.uri = item.getString("uri");
                builder.mediaId = item.getString("mediaId");
                builder.sourceType = PlaylistSource.valueOf(item.getString("sourceType"));
                builder.artist = item.getString("artist");
                builder.album = item.getString("album");
                builder.artworkUrl = item.getString("artworkUrl");
                builder.duration = item.getInt("duration");
                builder.description = item.getString("description");
                builder.date = item.getString("date");
                builder.media = MediaType.valueOf(item.getString("media"));
                list.items.add(builder.build());
            }
            playlist = list;
            state = TaskState.DONE;
        } catch (JSONException | IllegalArgumentException e) {
            state = TaskState.ERROR;
            // Wraps the parse failure, keeping its cause, so callers handle a single exception
            // type.
            throw new IOException("Bad playlist file " + fileName, e);
        }
    }

    public void write(DataOutputStream out) throws IOException {
        try {
            // The write time is stored on this object as well as in the document.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // playlist must have been set through the constructor before write is called. Keys
            // need not be written in load's order, because JSON fields are read by name.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("options", playlist.options);
            json.put("baseFolder", playlist.baseFolder);
            json.put("ownerName", playlist.ownerName);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem audioItem : playlist.items) {
                JSONObject item = new JSONObject();
                item.put("title", audioItem.title);
                item.put("uri", audioItem.uri);
                item.put("mediaId", audioItem.mediaId);
                item.put("sourceType", audioItem.sourceType.name());
                item.put("artist", audioItem.artist);
                item.put("album", audioItem.album);
                item.put("artworkUrl", audioItem.artworkUrl);
                item.put("duration", audioItem.duration);
                item.put("description", audioItem.description);
                item.put("date", audioItem.date);
                // The item keys mirror exactly those that load requires.
                item.put("media", audioItem.media.name());
                items.put(item);
            }
            json.put("items", items);
            // The whole document is written at once as UTF-8 bytes. The stream is neither flushed
            // nor closed here.
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
