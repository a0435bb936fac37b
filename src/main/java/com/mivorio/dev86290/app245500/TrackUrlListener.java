/*
 * TrackUrlTask calls its one method on the main thread, passing the metadata title first and the
 * icy-name second.
 */
package com.mivorio.dev86290.app245500;

/**
 * Gets what a stream says it plays: the title sent inside the stream, and the stream's own name as
 * the fallback. Either is null when the stream did not send it.
 */
public interface TrackUrlListener {

	public void onTrackUrls(String trackUrl, String fallbackTrackUrl);

}
