/*
 * StreamInfoTask calls its one method on the main thread, and only when the task was not
 * cancelled.
 */
package com.mivorio.dev86290.app245500;

/**
 * Gets the status of a stream server once a StreamInfoTask has read it. The info is
 * StreamInfo.empty() when the lookup failed.
 */
public interface StreamInfoListener {

	public void onStreamInfo(StreamInfo info);

}
