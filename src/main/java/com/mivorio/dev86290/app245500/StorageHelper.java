/*
 * Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and so counts as
 * unavailable.
 */
package com.mivorio.dev86290.app245500;

import android.os.Environment;

/**
 * Whether the external storage that holds the audio cache can be written.
 */
final class StorageHelper {

	private StorageHelper() {
	}

	static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
