/*
 * Carries one extra integer through a view's saved-state parcel: the constructor reads it after
 * the superclass state, and writeToParcel writes it in that same order.
 */
package com.mivorio.dev86290.app245500;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SavedState extends View.BaseSavedState 
{
	int savedValue;

	SavedState(Parcel source) {
		super(source);
		savedValue = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(savedValue);
	}

	public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator();
}
