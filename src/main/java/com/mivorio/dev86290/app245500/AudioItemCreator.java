/*
 * Parcelable creator that restores AudioItem objects from a Parcel and allocates AudioItem arrays.
 */
package com.mivorio.dev86290.app245500;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioItemCreator implements Parcelable.Creator {
    public Object createFromParcel(Parcel p) {
        return new AudioItem(p);
    }

    public Object[] newArray(int size) {
        return new AudioItem[size];
    }
}
