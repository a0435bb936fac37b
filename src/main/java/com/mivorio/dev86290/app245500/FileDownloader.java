package com.mivorio.dev86290.app245500;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader downloads a file. The {@link FileDownloader}
 * performs the operation on a worker thread, broadcasting intents to notify
 * clients as to its activities.
 * 
 * The UI thread should receive intents with the following actions:<br/>
 * <br/>
 * <b>DOWNLOADING</b>: indicates that the download process has begun
 * "com.mivorio.dev86290.app245500.FileDownloader.broadcast.DOWNLOADING" <br/>
 * <br/>
 * <b>PROGRESS</b>: Provides notifications of intermediate download progress.
 * "com.mivorio.dev86290.app245500.FileDownloader.broadcast.PROGRESS" <br/>
 * <br/>
 * <b>DOWNLOADED</b>: indicates that the download has completed
 * "com.mivorio.dev86290.app245500.FileDownloader.broadcast.DOWNLOADED" <br/>
 * <br/>
 * <b>CANCELLED</b>: indicates that the download has been cancelled
 * "com.mivorio.dev86290.app245500.FileDownloader.broadcast.CANCELLED" <br/>
 * <br/>
 * <b>ERROR</b>: indicates that an error has occurred
 * "com.mivorio.dev86290.app245500.FileDownloader.broadcast.ERROR" <br/>
 */
public class FileDownloader extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread in
	 * onHandleIntent, so it is volatile. Nothing here resets it, so once set it stays true for
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * URI of the intent being handled on the worker thread. onStartCommand compares cancel
	 * requests against it on the main thread.
	 */
	private volatile String currentUri;
	/**
	 * Replaced for each download. A cancel request sets its flag so the running transfer can see
	 * the cancellation.
	 */
	DownloadListener downloadListener;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Download a file. If the download fails with an {@link IOException}, an
	 * ERROR broadcast is sent.
	 * 
	 * @param fromUri the URI to download from
	 * @param toFile the file location to download to. This may be a directory,
	 *            in which case an attempt will be made to guess the name based
	 *            on the source URI, and an exception is thrown if no name is
	 *            found.
	 * @param unacceptableMimeTypes a list of unacceptable mime types (may be
	 *            null)
	 * @param overwrite if true existing files are overwritten
	 * @return the {@link File} object that wraps the downloaded file, the
	 *         existing file if it was not overwritten, or null if the
	 *         parameters were missing or the download failed.
	 * @throws IllegalArgumentException if no file name could be determined.
	 */
	private File downloadFile(String fromUri, String toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		// Returns null without any broadcast. onHandleIntent checks these same parameters first
		// and sends the ERROR itself.
		if (fromUri == null || toFile == null)
			return null;

		File destinationFile = new File(toFile);
		if (destinationFile.isDirectory()) {
			// we have been passed a directory. guess the filename
			String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
			// This IllegalArgumentException is not caught below, so it escapes onHandleIntent.
			if (guessedFileName == null)
				throw new IllegalArgumentException("Could not determine filename.");
			destinationFile = new File(destinationFile, guessedFileName);
		}

		// An existing file is returned untouched with no DOWNLOADING broadcast. The caller still
		// reports it as DOWNLOADED.
		if (!overwrite && destinationFile.exists())
			return destinationFile;

		// Hold a wifi lock open while downloading to the file
		WifiLock wl = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try {
			if (wl != null) {
				// Not reference counted, so the single release in the finally block undoes the
				// acquire.
				wl.setReferenceCounted(false);
				try {
					// Some devices throw here. The download then goes ahead without holding wifi.
					wl.acquire();
				} catch (UnsupportedOperationException e) {
					// not fatal - download without the lock
					e.printStackTrace();
				}
			}
			String downloadPath = destinationFile.getAbsolutePath();
			
			// Broadcast that we are downloading
			Intent downloadingBroadcastIntent = new Intent();
			// Sent before the transfer starts, so receivers get DOWNLOADING before any PROGRESS
			// for this URI.
			downloadingBroadcastIntent.setAction(FileDownloader.BROADCAST_ACTION_DOWNLOADING);
			downloadingBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadingBroadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
			downloadingBroadcastIntent.putExtra(EXTRA_TO_PATH, downloadPath);
			sendBroadcast(downloadingBroadcastIntent);

            // Assigned before DownloadTask starts so a cancel arriving meanwhile can reach this
            // listener.
            downloadListener = new DownloadListener(this, fromUri);

			// Perform the download operation
            DownloadTask.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, downloadListener);
			
		} catch (IOException e) {
			// An IOException becomes an ERROR broadcast and a null result, so onHandleIntent sends
			// no DOWNLOADED. If the download was also cancelled, CANCELLED is sent as well.
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
			return null;
		} finally {
			// Runs on every path, including exceptions. The isHeld check covers an acquire that
			// failed or was skipped.
			if (wl != null && wl.isHeld()) {
				wl.release();
			}
		}
		return destinationFile;
	}

	private void broadcastCancelled(String fromUri) {
		Intent cancelledBroadcastIntent = new Intent();
		cancelledBroadcastIntent.setAction(FileDownloader.BROADCAST_ACTION_CANCELLED);
		cancelledBroadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		cancelledBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(cancelledBroadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(FileDownloader.BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		errorIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(errorIntent);
	}

	/**
	 * Package-private rather than private, so other classes in this package can report progress
	 * for a URI.
	 */
	final void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent progressIntent = new Intent();
		progressIntent.setAction(FileDownloader.BROADCAST_ACTION_PROGRESS);
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		progressIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		progressIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
		progressIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(progressIntent);
	}

	@Override
	public void onDestroy() {
		// Marks both flags so a download still running on the worker thread can stop.
		cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was acted on in onStartCommand; it has nothing to download.
		if (FileDownloader.ACTION_CANCEL.equals(intent.getAction()))
			return;

		currentUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(FileDownloader.EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(FileDownloader.EXTRA_OVERWRITE, true);

		// The ERROR broadcast may carry a null URI here.
		if (currentUri == null || toPath == null) {
			broadcastError(currentUri, "Invalid Parameters");
			return;
		}

		File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Cancellation is checked first, so a cancelled download never reports DOWNLOADED even
		// when a file was returned.
		if (cancelled) {
			broadcastCancelled(currentUri);
		} else if (downloadedFile != null) {
			// Broadcast that we have downloaded
			Intent downloadedBroadcastIntent = new Intent();
			boolean autoplay = intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false);
			String fromUri = currentUri;
			String downloadPath = downloadedFile.getAbsolutePath();

			downloadedBroadcastIntent.setAction(FileDownloader.BROADCAST_ACTION_DOWNLOADED);
			downloadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadedBroadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
			downloadedBroadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, downloadPath);
			downloadedBroadcastIntent.putExtra(FileDownloader.EXTRA_AUTOPLAY, autoplay);

			sendBroadcast(downloadedBroadcastIntent);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is passed straight to the superclass.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);

		String action = intent.getAction();
		if (action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
			String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
			// A cancel with no URI extra matches whatever is current. An empty URI never matches.
			// A non-matching URI is ignored.
			if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
				this.cancelled = true;
                if (downloadListener != null) {
                    downloadListener.cancelled = true;
                }
				// onHandleIntent also broadcasts CANCELLED after downloadFile returns, so
				// receivers may get it twice for one download.
				broadcastCancelled(currentUri);
				stopSelf();
			}
		}

		// Cancel intents are still forwarded to the superclass like any other intent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Indicates that the download process has begun:
	 * "com.mivorio.dev86290.app245500.FileDownloader.broadcast.DOWNLOADING"
	 */
	public static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev86290.app245500.FileDownloader.broadcast.DOWNLOADING";

	/**
	 * Provides notifications of intermediate download progress: "com.mivorio.dev86290.app245500.FileDownloader.broadcast.PROGRESS"
	 */
	public static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev86290.app245500.FileDownloader.broadcast.PROGRESS";

	/**
	 * Indicates that the download has completed:
	 * "com.mivorio.dev86290.app245500.FileDownloader.broadcast.DOWNLOADED"
	 */
	public static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev86290.app245500.FileDownloader.broadcast.DOWNLOADED";

	/**
	 * Indicates that the download has been cancelled:
	 * "com.mivorio.dev86290.app245500.FileDownloader.broadcast.CANCELLED"
	 */
	public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev86290.app245500.FileDownloader.broadcast.CANCELLED";

	/**
	 * Indicates that an error has occurred:
	 * "com.mivorio.dev86290.app245500.FileDownloader.broadcast.ERROR"
	 */
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev86290.app245500.FileDownloader.broadcast.ERROR";

	/**
	 * The URI to download
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev86290.app245500.extra.FROM_URI";

	/**
	 * The local file system path to download to. If this is a directory, then
	 * an attempt will be made to guess the filename based on the URI
	 */
	public static final String EXTRA_TO_PATH = "com.mivorio.dev86290.app245500.extra.TO_PATH";

	/**
	 * The Accept header value to use for the download.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev86290.app245500.extra.ACCEPT_HEADER";

	/**
	 * Mime types which are unacceptable to download.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev86290.app245500.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Intermediate progress notification - bytes that have been downloaded:
	 * EXTRA_PROGRESS_BYTES
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev86290.app245500.extra.PROGRESS_BYTES";

	/**
	 * Intermediate progress notification - total bytes to download:
	 * EXTRA_TOTAL_BYTES
	 */
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev86290.app245500.extra.TOTAL_BYTES";

	/**
	 * The download will overwrite an existing file, this specified whether this
	 * should proceed. Default: true.
	 */
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev86290.app245500.extra.OVERWRITE";

	/**
	 * When the file is downloaded, a PLAY action should be dispatched by the UI
	 * as soon as possible. Default: false.
	 */
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev86290.app245500.extra.AUTOPLAY";

	/**
	 * The error message of an ERROR broadcast
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev86290.app245500.extra.ERROR_MESSAGE";

	/**
	 * Cancel any download matching the URI
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev86290.app245500.FileDownloader.action.CANCEL";

}
