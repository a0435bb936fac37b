/*
 * Declares the one cancel call that stops a background lookup.
 */
package com.mivorio.dev86290.app245500;

/**
 * A lookup that runs off the main thread and can be called off. The AsyncTasks behind the track
 * info dialog and the now-playing text implement it through AsyncTask.cancel.
 */
public interface BackgroundTask {

	/**
	 * Returns false when the task could not be cancelled, such as when it has already finished.
	 */
	public boolean cancel(boolean mayInterruptIfRunning);

}
