/*
 * Links one transfer to its downloader and forwards progress tagged with the transfer's URI.
 */
package com.mivorio.dev86290.app245500;

/**
 * Hands the progress of one DownloadTask to its FileDownloader. Setting cancelled stops the
 * transfer at the next read.
 */
final class DownloadListener {
	final FileDownloader downloader;
	final String uri;
	/**
	 * Volatile, so a write from any thread is seen by the worker's read loop.
	 */
	volatile boolean cancelled;

	DownloadListener(FileDownloader downloader, String uri) {
		this.downloader = downloader;
		this.uri = uri;
	}

	final void onProgress(long progressBytes, long totalBytes) {
		// The URI goes along so the downloader can tell which transfer the numbers belong to.
		this.downloader.broadcastProgress(this.uri, progressBytes, totalBytes);
	}
}
