/*
 * Opens the stream once and asks for ICY metadata. It reads the icy-name and icy-metaint headers,
 * skips one interval of audio, then reads the first metadata block to extract the title. An error
 * keeps whatever was found before it, so a name can still come back without a title. The listener
 * is the only shared state: onCancelled clears it and onPostExecute checks it before calling it on
 * the main thread.
 */
package com.mivorio.dev86290.app245500;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.AsyncTask;

/**
 * Asks a stream for the title it sends inside itself (ICY metadata: a block every icy-metaint
 * bytes holding StreamTitle='...';) and for its name (the icy-name header), the fallback.
 */
final class TrackUrlTask extends AsyncTask<String, Void, String[]> implements BackgroundTask {
	private TrackUrlListener listener;

	TrackUrlTask(TrackUrlListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the first address is read. Returns {title, name}; either is null when not sent.
	 */
	@Override
	protected final String[] doInBackground(String... streamUrls) {
		String title = null;
		String name = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(streamUrls[0]).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// This must be set before the header reads below, because reading a header opens the
			// connection and request properties cannot change after that.
			connection.setRequestProperty("Icy-MetaData", "1");
			name = connection.getHeaderField("icy-name");
			String metaint = connection.getHeaderField("icy-metaint");
			int interval = (metaint != null) ? Integer.parseInt(metaint.trim()) : 0;
			if (interval > 0) {
				InputStream in = connection.getInputStream();
				try {
					// The audio before the first metadata block is skipped.
					if (readFully(in, new byte[interval]) && !isCancelled()) {
						// The length byte counts 16-byte units, so 2 means 32 bytes. At end of
						// stream read() gives -1, which makes length -16; the max and the length
						// check then produce no title.
						int length = in.read() * 16;
						byte[] block = new byte[Math.max(length, 0)];
						if (length > 0 && readFully(in, block)) {
							title = parseTitle(new String(block, "UTF-8"));
						}
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return new String[] { title, name };
	}

	private static boolean readFully(InputStream in, byte[] buffer) throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			int count = in.read(buffer, offset, buffer.length - offset);
			if (count < 0) {
				return false;
			}
			offset += count;
		}
		return true;
	}

	private static String parseTitle(String block) {
		int start = block.indexOf("StreamTitle='");
		if (start == -1) {
			return null;
		}
		start += "StreamTitle='".length();
		int end = block.indexOf("';", start);
		if (end == -1) {
			// Without a closing "';", the last apostrophe ends the title. If that apostrophe is
			// the opening quote itself, end falls below start and null is returned. For example,
			// "StreamTitle='A - B';" gives "A - B".
			end = block.lastIndexOf('\'');
		}
		return (end >= start) ? block.substring(start, end).trim() : null;
	}

	/**
	 * Clearing the listener ensures a cancelled task never reports a result.
	 */
	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(String[] result) {
		if (!(isCancelled() || listener == null)) {
			listener.onTrackUrls(result[0], result[1]);
		}
	}
}
