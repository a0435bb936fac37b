/*
 * Holds one status reading as an immutable snapshot. StreamInfoTask's parser builds it through the
 * package-private constructor, and the getters expose the fields. Every failed lookup shares the
 * single instance held in EMPTY instead of building a new one.
 */
package com.mivorio.dev86290.app245500;

/**
 * The status a Shoutcast-style server gives for its stream on its 7.html page: listener counts,
 * whether the stream is up (status 1) or down (0), its bitrate and the song now playing.
 */
public final class StreamInfo {

	/**
	 * All counts are zero and the title is empty, so its status of 0 reads as a stream that is
	 * down.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	final String songTitle;

	/**
	 * Package access means only code in this package, such as StreamInfoTask's parser, can create
	 * instances.
	 */
	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for "no status read"; listeners compare against it.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	public int getStatus() {
		return status;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getBitrate() {
		return bitrate;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
