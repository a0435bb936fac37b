/*
 * Callback that MetadataFetchTask invokes on the main thread with the tags it read.
 */
package com.mivorio.dev86290.app245500;

/**
 * Gets the tags read from a media file. The metadata is Metadata.empty() when nothing could be
 * read.
 */
public interface MetadataListener {

	public void onMetadata(Metadata metadata);

}
