/*
 * An immutable track record: built by AudioItemBuilder or rebuilt from a Parcel, read through
 * getters, and passed between components in intents as a Parcelable. Its media type decides how
 * AudioService opens the track (from the assets, a local file, the cache or the network), and the
 * is-methods are the tests it uses for that.
 */
package com.mivorio.dev86290.app245500;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The URL is relative to the playlist's base folder for embedded
 * items, a file path for local ones and a web address otherwise.
 */
public final class AudioItem implements Parcelable {

    public static final Parcelable.Creator CREATOR = new AudioItemCreator();

    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    final String title;
    final String uri;
    final String mediaId;
    final PlaylistSource sourceType;
    final String artist;
    final String album;
    final String artworkUrl;
    final int duration;
    final String description;
    final String date;
    final MediaType media;

    AudioItem(AudioItemBuilder builder) {
        this.title = builder.title;
        this.uri = builder.uri;
        this.mediaId = builder.mediaId;
        this.sourceType = builder.sourceType;
        this.artist = builder.artist;
        this.album = builder.album;
        this.artworkUrl = builder.artworkUrl;
        this.duration = builder.duration;
        this.description = builder.description;
        this.date = builder.date;
        this.media = builder.media;
    }

    /**
     * Reads fields in the order writeToParcel writes them; the two enums travel by their names.
     */
    AudioItem(Parcel p) {
        this.title = p.readString();
        this.uri = p.readString();
        this.mediaId = p.readString();
        this.sourceType = PlaylistSource.valueOf(p.readString());
        this.artist = p.readString();
        this.album = p.readString();
        this.artworkUrl = p.readString();
        this.duration = p.readInt();
        this.description = p.readString();
        this.date = p.readString();
        this.media = MediaType.valueOf(p.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return uri;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * In seconds; 0 when unknown.
     */
    public int getDuration() {
        return duration;
    }

    public MediaType getMedia() {
        return media;
    }

    public boolean isEmbedded() {
        return media == MediaType.EMBEDDED;
    }

    public boolean isLocal() {
        return media == MediaType.LOCAL;
    }

    public boolean isDownloadable() {
        return media == MediaType.DOWNLOADABLE;
    }

    public boolean isStreamOnly() {
        // MediaType itself decides which of its values count as streams.
        return media.isStream();
    }

    /**
     * The same test as isDownloadable: only downloadable items go to the cache.
     */
    public boolean isCacheable() {
        return media == MediaType.DOWNLOADABLE;
    }

    public boolean isSameAs(AudioItem other) {
        // Two items match when both URL and title are equal, whatever their other fields;
        // AudioService uses this to tell whether a PLAY asks for the track it already holds.
        return (other != null) && uri.equals(other.uri) && title.equals(other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(mediaId);
        dest.writeString(sourceType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(artworkUrl);
        dest.writeInt(duration);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(media.name());
    }
}
