/*
 * Assembles a Playlist step by step: fluent setters fill its fields, addTracks appends one
 * AudioItem per file, and build hands out the result. A volatile state lets another thread call
 * cancel, which stops addTracks at the next file and makes build return null. Every successful
 * build returns the same Playlist object, so later changes made through this expander show in it.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;

/**
 * Builds a playlist: the podcast screen names the unexpanded list, and the playlist manager
 * expands it with the tracks of the podcast's arrays. An expansion can be cancelled from
 * another thread.
 */
public final class PlaylistExpander {

    /**
     * Becomes RUNNING on the first addTracks and DONE on build. Once CANCELLED, nothing here
     * changes it again.
     */
    private volatile TaskState state = TaskState.PENDING;
    private Context context;
    private final Playlist playlist = new Playlist();

    public PlaylistExpander(Context context) {
        this.context = context;
    }

    /**
     * This constructor leaves context null, so build cannot fill in a missing title unless
     * setContext is called first.
     */
    public PlaylistExpander(String id, String title) {
        setId(id);
        playlist.title = title;
    }

    /**
     * The base folder of embedded items is the folder part of the id.
     */
    public PlaylistExpander setId(String id) {
        playlist.id = id;
        // Example: the id "podcasts/show/list" gives the base folder "podcasts/show". An id with
        // no slash, or with only a leading slash as in "/list", gives an empty folder.
        int slash = id.lastIndexOf('/');
        playlist.baseFolder = (slash > 0) ? id.substring(0, slash) : "";
        return this;
    }

    public PlaylistExpander setContext(Context context) {
        this.context = context;
        return this;
    }

    public PlaylistExpander setSource(PlaylistSource source) {
        playlist.source = source;
        return this;
    }

    public PlaylistExpander setShuffleMode(ShuffleMode mode) {
        playlist.shuffleMode = mode;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode mode) {
        playlist.repeatMode = mode;
        return this;
    }

    public PlaylistExpander setOwnerName(String ownerName) {
        playlist.ownerName = ownerName;
        return this;
    }

    public PlaylistExpander setDescription(String description) {
        playlist.description = description;
        return this;
    }

    public PlaylistExpander setAuthor(String author) {
        playlist.author = author;
        return this;
    }

    public PlaylistExpander setArtwork(String artwork) {
        playlist.artwork = artwork;
        return this;
    }

    public PlaylistExpander setOptions(String options) {
        playlist.options = options;
        return this;
    }

    /**
     * One item for each file; a missing title, description or type is left empty, and an empty
     * type counts as a downloadable file.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        if (state == TaskState.PENDING) {
            state = TaskState.RUNNING;
        }
        // Cancellation is checked before each file. Items already added stay in the list, but
        // build will then return null.
        for (int i = 0; (i < files.length) && (state != TaskState.CANCELLED); i++) {
            AudioItemBuilder builder = new AudioItemBuilder();
            builder.uri = files[i];
            // Each item copies the playlist's source at this moment, so setSource must come before
            // addTracks to affect the items.
            builder.sourceType = playlist.source;
            // Shorter parallel arrays are padded with "": with three files and two titles, the
            // third item gets an empty title.
            builder.title = (i < titles.length) ? titles[i] : "";
            builder.description = (i < descriptions.length) ? descriptions[i] : "";
            // An empty or unknown type becomes DOWNLOADABLE through fromName.
            builder.media = MediaType.fromName((i < types.length) ? types[i] : "");
            playlist.items.add(builder.build());
        }
        return this;
    }

    /**
     * Returns null once cancelled. Without a title, the playlist takes the application's name.
     */
    public Playlist build() {
        if (state == TaskState.CANCELLED) {
            return null;
        }
        if (((playlist.title == null) || (playlist.title.length() == 0)) && (context != null)) {
            // Falls back to the application's label from the package manager.
            playlist.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        // build may be called again and returns the same object as long as the expander has not
        // been cancelled.
        state = TaskState.DONE;
        return playlist;
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
