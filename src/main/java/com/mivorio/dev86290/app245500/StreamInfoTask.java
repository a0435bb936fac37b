/*
 * Runs one status lookup off the main thread and always ends with a non-null StreamInfo.
 * doInBackground derives the 7.html address from the stream address, fetches the page and parses
 * it. Every failure path yields StreamInfo.empty(). onPostExecute hands the result to the listener
 * on the main thread. The listener field is the only shared state: onCancelled clears it and
 * onPostExecute checks it.
 */
package com.mivorio.dev86290.app245500;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.AsyncTask;

/**
 * Reads the status page (7.html) of the server a stream comes from. The page's body holds one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title, separated by commas (the title may hold commas of its own).
 */
public final class StreamInfoTask extends AsyncTask<String, Void, StreamInfo> implements BackgroundTask {
	private StreamInfoListener listener;

	public StreamInfoTask(StreamInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * Only the first address is read. Returns StreamInfo.empty() when the page cannot be read or
	 * does not hold the seven fields.
	 */
	@Override
	protected final StreamInfo doInBackground(String... streamUrls) {
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(streamUrls[0]);
			// Keeps the scheme, host and port but swaps the path, so a stream at port 8000 with
			// path /stream gives /7.html on port 8000. When no port was given, getPort() returns
			// -1 and URL then uses the scheme's default port.
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// The server sends the status page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StreamInfo.empty();
			}
			StringBuilder page = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String line;
				// readLine drops the line breaks, so the lines are joined with no separator. A
				// cancel stops the reading, and whatever arrived is still parsed.
				while (!isCancelled() && (line = reader.readLine()) != null) {
					page.append(line);
				}
			} finally {
				reader.close();
			}
			return parse(page.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return StreamInfo.empty();
	}

	private static StreamInfo parse(String page) {
		String body = page;
		// The page is lowercased only to find the tag, so <BODY> matches too. The substring is
		// still cut from the original text, and 6 is the tag's length.
		int start = page.toLowerCase().indexOf("<body>");
		if (start != -1) {
			body = page.substring(start + 6);
		}
		body = body.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps the title whole: "12,1,20,100,9,128,Artist - Song, live" gives
		// fields[6] = "Artist - Song, live".
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return StreamInfo.empty();
		}
		try {
			return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return StreamInfo.empty();
		}
	}

	/**
	 * Clearing the listener ensures a cancelled task never reports a result.
	 */
	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(StreamInfo result) {
		if (!(isCancelled() || listener == null)) {
			listener.onStreamInfo(result);
		}
	}
}
