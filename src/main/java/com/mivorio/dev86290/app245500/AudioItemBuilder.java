/*
 * Mutable copy of an AudioItem's fields that callers edit directly before calling build() to get a
 * new item.
 */
package com.mivorio.dev86290.app245500;

public final class AudioItemBuilder {

	/**
	 * The defaults give a blank item: empty strings, URI source, zero duration and downloadable
	 * media.
	 */
	String title = "";
	String uri = "";
	String mediaId = "";
	PlaylistSource sourceType = PlaylistSource.URI;
	String artist = "";
	String album = "";
	String artworkUrl = "";
	int duration = 0;
	String description = "";
	String date = "";
	MediaType media = MediaType.DOWNLOADABLE;

	/**
	 * This copies every field from item, so item must be non-null. Callers such as the metadata
	 * listeners copy the now-playing item and replace only uri.
	 */
	public AudioItemBuilder(AudioItem item) {
		this.title = item.title;
		this.uri = item.uri;
		this.mediaId = item.mediaId;
		this.sourceType = item.sourceType;
		this.artist = item.artist;
		this.album = item.album;
		this.artworkUrl = item.artworkUrl;
		this.duration = item.duration;
		this.description = item.description;
		this.date = item.date;
		this.media = item.media;
	}

	public AudioItemBuilder() {
	}

	public final AudioItem build() {
		return new AudioItem(this);
	}

}
