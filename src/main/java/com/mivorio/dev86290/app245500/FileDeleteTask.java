/*
 * Removes one file on a background thread and reports on the main thread whether the delete
 * succeeded.
 */
package com.mivorio.dev86290.app245500;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells the listener whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	final DeleteListener listener;

	FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected final Boolean doInBackground(String... paths) {
		// Only paths[0] is used. delete returns false if the file is missing or cannot be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected final void onPostExecute(Boolean deleted) {
		this.listener.onDeleteFinished(deleted);
	}
}
