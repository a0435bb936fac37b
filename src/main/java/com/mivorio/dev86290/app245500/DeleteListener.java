/*
 * Carries only the boolean outcome of a delete, with no file or error detail.
 */
package com.mivorio.dev86290.app245500;

/**
 * Told on the main thread whether a FileDeleteTask deleted its file.
 */
public interface DeleteListener {

	public abstract void onDeleteFinished(boolean deleted);

}
