/*
 * Holds a playlist's descriptive strings, its AudioItem list, the current index and the repeat,
 * shuffle and play state. The navigation methods move currentIndex within items according to the
 * repeat mode, and every index accessor treats out-of-range values as "no track" (-1 or null).
 * Instances cross screen and service boundaries through the Parcelable methods, whose write order
 * and read order must match field for field. PlaylistCache fills the same fields from JSON.
 */
package com.mivorio.dev86290.app245500;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio items with the track being played, the repeat and shuffle modes and
 * the play state. It travels between the screens and the services as a Parcelable.
 */
public final class Playlist implements Parcelable {

    /**
     * Rebuilds through the private Parcel constructor, which reads the fields in exactly the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        public Playlist createFromParcel(Parcel p) {
            return new Playlist(p);
        }

        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    /**
     * Strings start empty rather than null, so the getters and getOwnerKey never see null on a
     * default instance.
     */
    String id = "";
    String title = "";
    String description = "";
    String author = "";
    String artwork = "";
    String options = "";
    String baseFolder = "";
    String ownerName = "";
    PlaylistSource source = PlaylistSource.MANUAL;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaybackState state = PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex keeps this either -1 or a valid index.
     */
    int currentIndex = -1;
    final List<AudioItem> items = new ArrayList<AudioItem>();

    Playlist() {
    }

    /**
     * The playlist that a cache file held.
     */
    public Playlist(PlaylistCache cache, Context context) {
        // The cache must already hold a loaded playlist, because its fields are read directly.
        this(cache.playlist);
    }

    private Playlist(Playlist other) {
        id = other.id;
        title = other.title;
        description = other.description;
        author = other.author;
        artwork = other.artwork;
        options = other.options;
        baseFolder = other.baseFolder;
        ownerName = other.ownerName;
        source = other.source;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        state = other.state;
        currentIndex = other.currentIndex;
        // The new list holds the same AudioItem objects as the source, so changes to an item show
        // in both playlists.
        items.addAll(other.items);
    }

    private Playlist(Parcel p) {
        id = p.readString();
        title = p.readString();
        description = p.readString();
        author = p.readString();
        artwork = p.readString();
        options = p.readString();
        baseFolder = p.readString();
        ownerName = p.readString();
        // valueOf throws IllegalArgumentException on a name the enum lacks, so the constant names
        // are part of the parcel format.
        source = PlaylistSource.valueOf(p.readString());
        shuffleMode = ShuffleMode.valueOf(p.readString());
        repeatMode = RepeatMode.valueOf(p.readString());
        state = PlaybackState.valueOf(p.readString());
        currentIndex = p.readInt();
        // The item count precedes the items, so the loop knows how many AudioItems to read from
        // the following parcel data.
        int count = p.readInt();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem(p));
        }
    }

    /**
     * A playlist is expanded from the podcast's track arrays when they hold any track.
     */
    public static boolean isExpandable(Context context) {
        // Checks only the length of the file array. The title, description and type arrays may be
        // shorter, and PlaylistExpander fills the gaps.
        return context.getResources().getStringArray(R.array.Podcast4013_track_files).length > 0;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getOptions() {
        return options;
    }

    /**
     * The asset folder that embedded items' URLs are relative to.
     */
    public String getBaseFolder() {
        return baseFolder;
    }

    /**
     * The class name of the screen that shows this playlist's items.
     */
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * The short form of the owner name, without its package.
     */
    public String getOwnerKey() {
        // lastIndexOf returns -1 when there is no dot, so the whole name comes back. For example,
        // "com.app.Main" gives "Main" and "Main" stays "Main".
        return ownerName.substring(ownerName.lastIndexOf('.') + 1);
    }

    public int size() {
        return items.size();
    }

    public boolean hasIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return hasIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a three-item list, clears the selection to -1
        // instead of throwing.
        currentIndex = hasIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * At the end of a track, ONE_TRACK stays on it and ALL_TRACKS wraps to the first; a manual
     * step moves on. Returns false, staying put, when there is no next track.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one applies only when a track ended by itself and a track is selected. A manual
        // skip falls through and advances.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && hasIndex(currentIndex)) {
            return true;
        }
        // From -1 (nothing selected), next is 0, so the first call selects the first track.
        // Example: with three items at index 2, ALL_TRACKS turns next 3 into 0, while any other
        // mode returns false and leaves the index at 2.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Wraps to the last track only when repeating all tracks.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // From index 0 or -1, ALL_TRACKS selects the last item; for example, four items at index 0
        // wrap to 3. Any other mode returns false and leaves the index unchanged.
        int previous = currentIndex - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = previous;
        return true;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setState(PlaybackState newState) {
        state = newState;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs, unlike indexOf(String), which compares URLs exactly.
            // When items repeat, the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUrl().equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsUri(String url) {
        return indexOf(url) != -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two playlists with the same id but different items count as the
        // same.
        return (other != null) && id.equals(other.id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(author);
        dest.writeString(artwork);
        dest.writeString(options);
        dest.writeString(baseFolder);
        dest.writeString(ownerName);
        // Enums are written by name, and the Parcel constructor turns them back with valueOf.
        dest.writeString(source.name());
        dest.writeString(shuffleMode.name());
        dest.writeString(repeatMode.name());
        dest.writeString(state.name());
        dest.writeInt(currentIndex);
        dest.writeInt(items.size());
        for (AudioItem item : items) {
            item.writeToParcel(dest, flags);
        }
    }
}
