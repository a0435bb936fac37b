/*
 * Each request runs on the IntentService worker thread, one after another. onCreate binds the
 * AudioCache service so that cached copies can be found, and onDestroy unbinds only when that bind
 * succeeded. onHandleIntent picks a file name and opens the source, then either lets the media
 * store create the file on Android Q and later, or writes the file itself and registers its path.
 * An earlier entry is removed first, and the new one becomes the default. Any IOException or
 * RuntimeException ends in ERROR.
 */
package com.mivorio.dev86290.app245500;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

/**
 * Sets an episode as the ringtone, notification or alarm sound: its file (from the assets, the
 * device, the cache, or else its address) is copied to the matching public folder, entered in the
 * media store and made the default. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

	final AudioCacheLink cacheLink = new AudioCacheLink();
	/**
	 * Unbinding a connection that was never bound throws IllegalArgumentException, hence this
	 * flag.
	 */
	boolean cacheBound;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		cacheBound = bindService(new Intent("com.mivorio.dev86290.app245500.AudioCache.action.START"), cacheLink, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		if (cacheBound) {
			unbindService(cacheLink);
			cacheBound = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev86290.app245500.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev86290.app245500.SetRingtoneService.AUDIO_FOLDER");
		// Without a type the episode becomes the ringtone.
		int type = intent.getIntExtra("com.mivorio.dev86290.app245500.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		if (item == null) {
			broadcast("com.mivorio.dev86290.app245500.SetRingtoneService.ERROR");
			return;
		}
		try {
			File dir = Environment.getExternalStoragePublicDirectory(folderFor(type));
			String path = Uri.parse(item.getUrl()).getPath();
			// The last segment of the address's path names the file, e.g. .../ep/show.mp3 gives
			// show.mp3; an address with no path falls back to the title.
			String name = (path != null && new File(path).getName().length() > 0) ? new File(path).getName() : item.getTitle();
			File file = new File(dir, name);
			// Opened before any media-store work, so an unreachable source fails with ERROR before
			// anything is written.
			InputStream source = openSource(item, folder);

			String extension = MimeTypeMap.getFileExtensionFromUrl(name);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
			values.put(MediaStore.Audio.Media.ARTIST, item.getArtist());
			// Exactly one flag is true for the three known types; any other value sets none but
			// still uses the ringtones folder.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			// An earlier entry for the same file is replaced. The file is on the external storage.
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Uri sound;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store places the file by folder and name and takes its bytes.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				// E.g. Ringtones/ for a ringtone; the same folder and name are used to look up an
				// earlier entry.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderFor(type) + "/");
				deleteEarlier(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
						new String[] { name, folderFor(type) + "/" });
				sound = getContentResolver().insert(table, values);
				if (sound != null) {
					// copy closes both the source and the media-store stream.
					copy(source, getContentResolver().openOutputStream(sound));
				}
			} else {
				dir.mkdirs();
				copy(source, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				// Looked up by absolute path, so a repeated request replaces the entry instead of
				// adding a second one.
				deleteEarlier(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				sound = getContentResolver().insert(table, values);
			}
			if (sound == null) {
				source.close();
				// The source is closed here because the scoped-storage branch never consumed it
				// when insert failed.
				throw new IOException("The media store did not take " + file.getName());
			}
			// A SecurityException here is a RuntimeException, so it too ends in ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);

			broadcast("com.mivorio.dev86290.app245500.SetRingtoneService.RINGTONE_SET");
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev86290.app245500.SetRingtoneService.ERROR");
		} catch (RuntimeException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev86290.app245500.SetRingtoneService.ERROR");
		}
	}

	private static String folderFor(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * An embedded episode comes from the assets under the playlist's folder, a local one from its
	 * path, a downloadable one from its cached copy when there is one, else from its address.
	 */
	private InputStream openSource(AudioItem item, String folder) throws IOException {
		if (item.isEmbedded()) {
			// E.g. folder show1 and url ep.mp3 open the asset show1/ep.mp3; with no folder the url
			// itself is the asset path.
			String path = (folder != null && folder.length() > 0) ? folder + "/" + item.getUrl() : item.getUrl();
			return getAssets().open(path);
		}
		if (item.isLocal()) {
			return new FileInputStream(item.getUrl());
		}
		// Only downloadable episodes reach the cache lookup.
		String cachedPath = cacheLink.getCachedPath(item.getUrl());
		if (cachedPath != null) {
			return new FileInputStream(cachedPath);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.getUrl()).openConnection();
		// A stall beyond 15 seconds throws SocketTimeoutException, an IOException, and so ends in
		// ERROR.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		int code = connection.getResponseCode();
		// Any code but 200 fails, e.g. 404 throws an IOException whose message is HTTP 404
		// followed by the address.
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.getUrl());
		}
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Removes the media store's entry for the file, when it has one.
	 */
	private void deleteEarlier(Uri table, String where, String[] whereArgs) {
		Cursor earlier = getContentResolver().query(table, new String[] { MediaStore.MediaColumns._ID }, where, whereArgs, null);
		if (earlier != null) {
			try {
				// Only the first matching entry is deleted.
				if (earlier.moveToFirst()) {
					getContentResolver().delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
				}
			} finally {
				earlier.close();
			}
		}
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		// With this category the broadcast reaches only receivers whose filter lists
		// CATEGORY_DEFAULT along with the action.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
