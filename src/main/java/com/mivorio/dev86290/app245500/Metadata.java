/*
 * Immutable holder of the text tags copied from a MetadataBuilder, with a shared EMPTY instance
 * that stands for a file that yielded nothing.
 */
package com.mivorio.dev86290.app245500;

/**
 * The tags of one media file as MediaMetadataRetriever reads them. Missing tags are empty strings.
 */
public final class Metadata {

	/**
	 * Built from a fresh builder, so every tag is an empty string; its identity, not its contents,
	 * marks "nothing read".
	 */
	private static final Metadata EMPTY = new MetadataBuilder().build();

	final String title;
	final String artist;
	final String album;
	final String year;
	final String duration;
	final String genre;

	Metadata(MetadataBuilder builder) {
		this.title = builder.title;
		this.artist = builder.artist;
		this.album = builder.album;
		this.year = builder.year;
		this.duration = builder.duration;
		this.genre = builder.genre;
	}

	/**
	 * The one instance that stands for "nothing read"; listeners compare against it.
	 */
	public static Metadata empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
