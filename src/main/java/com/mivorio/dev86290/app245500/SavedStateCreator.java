/*
 * Rebuilds SavedState through its Parcel constructor and gives the framework typed SavedState
 * arrays of the requested size.
 */
package com.mivorio.dev86290.app245500;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<SavedState> {

	SavedStateCreator() {
	}

	@Override
	public SavedState createFromParcel(Parcel source) {
		return new SavedState(source);
	}

	@Override
	public SavedState[] newArray(int size) {
		return new SavedState[size];
	}
}
