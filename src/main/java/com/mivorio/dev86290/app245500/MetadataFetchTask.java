/*
 * Background job that opens a media file with MediaMetadataRetriever, collects its tags through
 * MetadataBuilder and delivers the result to a MetadataListener on the main thread. Every failure
 * path yields Metadata.empty(), so the listener always receives a non-null value. A cancelled task
 * delivers nothing, because onCancelled clears the listener.
 */
package com.mivorio.dev86290.app245500;

import java.io.IOException;
import java.util.HashMap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.webkit.URLUtil;

/**
 * Reads the tags of a file given by path, or of a remote file given by its web address.
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, Metadata> implements BackgroundTask {
	private MetadataListener listener;

	public MetadataFetchTask(MetadataListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the first path is read. Returns Metadata.empty() if it is null or cannot be read.
	 */
	@Override
	protected final Metadata doInBackground(String... uris) {
		// Callers must pass at least one argument to execute; any further arguments are ignored.
		String uri = uris[0];
		if (uri == null || uri.length() == 0) {
			return Metadata.empty();
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Network addresses use the overload that takes request headers, here an empty map;
			// anything else is treated as a path and opened directly.
			if (URLUtil.isNetworkUrl(uri)) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			// Same keys as MetadataExtractTask: artist falls back to album artist when artist yields null.
			return new MetadataBuilder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
				.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
						? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
						: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
				.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
				.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
				.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
				.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
				.build();
		} catch (RuntimeException e) {
			// A runtime failure from setDataSource or from extraction is only logged. The
			// retriever is released and the method falls through to the empty result.
			e.printStackTrace();
		} finally {
			try {
				// Runs on every path, including the return of the built metadata, so the retriever
				// is never left open.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return Metadata.empty();
	}

	/**
	 * Clearing the listener ensures a cancelled task never reports a result.
	 */
	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(Metadata result) {
		// Both conditions guard the callback: onCancelled nulls the listener, and isCancelled
		// covers a cancel that arrives after the listener was read.
		if (!(isCancelled() || listener == null)) {
			listener.onMetadata(result);
		}
	}
}
