/*
 * Mutable collector whose setters turn null into "" and return the builder for chaining. build
 * copies the current values into a new Metadata, so one builder can produce several independent
 * snapshots.
 */
package com.mivorio.dev86290.app245500;

/**
 * Collects the tags for a Metadata. A null tag (the retriever found none) is kept as "".
 */
public final class MetadataBuilder {

	/**
	 * Fields default to "", so tags that are never set also read as empty in the built Metadata.
	 */
	String title = "";
	String artist = "";
	String album = "";
	String year = "";
	String duration = "";
	String genre = "";

	public MetadataBuilder() {
	}

	/**
	 * Every setter goes through this, so no field of a built Metadata is ever null.
	 */
	private static String orEmpty(String value) {
		return (value != null) ? value : "";
	}

	public final MetadataBuilder setTitle(String title) {
		this.title = orEmpty(title);
		return this;
	}

	public final MetadataBuilder setArtist(String artist) {
		this.artist = orEmpty(artist);
		return this;
	}

	public final MetadataBuilder setAlbum(String album) {
		this.album = orEmpty(album);
		return this;
	}

	public final MetadataBuilder setYear(String year) {
		this.year = orEmpty(year);
		return this;
	}

	public final MetadataBuilder setDuration(String duration) {
		this.duration = orEmpty(duration);
		return this;
	}

	public final MetadataBuilder setGenre(String genre) {
		this.genre = orEmpty(genre);
		return this;
	}

	public final Metadata build() {
		return new Metadata(this);
	}
}
