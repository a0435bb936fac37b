/*
 * Performs one blocking HTTP request and streams the body into a file. Three nested try blocks
 * make sure the connection and streams are always closed, and that a partial file is removed.
 */
package com.mivorio.dev86290.app245500;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP transfer behind FileDownloader, run on its worker thread.
 */
final class DownloadTask {

	private DownloadTask() {
	}

	/**
	 * Downloads fromUri into file, reporting progress to the listener about every 1% (every 64 KB
	 * when the length is unknown) and at the end. An HTTP error status or a content type in
	 * unacceptableMimeTypes is an IOException. A cancel through the listener stops the transfer.
	 * A transfer that does not complete leaves no file behind.
	 */
	static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null && acceptHeader.length() > 0) {
				// A null or empty header leaves the connection's default Accept.
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			// Any status outside 2xx fails before the output file is opened, so this code creates
			// no file.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP error " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters after the semicolon are dropped and the type is lowercased, so
				// "text/HTML; charset=utf-8" is checked as text/html. The collection must hold
				// lowercase types.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
				}
			}
			long totalBytes = connection.getContentLength();
			// getContentLength gives -1 when the length is unknown, and then the step is 65536. A
			// length of 5,000,000 gives a step of 50,000, about 1%; lengths under 100 give a step
			// of 1.
			long step = totalBytes > 0 ? Math.max(totalBytes / 100, 1) : 65536;

			InputStream in = connection.getInputStream();
			boolean complete = false;
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					long progressBytes = 0;
					long reportedBytes = 0;
					int count;
					// An initial zero report lets the listener show the total before any data
					// arrives.
					listener.onProgress(0, totalBytes);
					// cancelled is checked before each read, so after a cancel at most one more 8
					// KB buffer is written.
					while (!listener.cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						progressBytes += count;
						if (progressBytes - reportedBytes >= step) {
							listener.onProgress(progressBytes, totalBytes);
							reportedBytes = progressBytes;
						}
					}
					// A final report covers the bytes read since the last step, so a finished
					// transfer always reports its true count.
					if (!listener.cancelled) {
						if (progressBytes != reportedBytes) {
							listener.onProgress(progressBytes, totalBytes);
						}
						complete = true;
					}
				} finally {
					// out is closed before the outer finally runs, so the file is released before
					// a possible delete.
					out.close();
				}
			} finally {
				in.close();
				// complete is set only after a full, uncancelled read, so an exception or a cancel
				// deletes the partial file.
				if (!complete) {
					file.delete();
				}
			}
		} finally {
			// Runs even after an HTTP error or a thrown IOException, so the connection is always
			// released.
			connection.disconnect();
		}
	}
}
