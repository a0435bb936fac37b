/*
 * Parcelable creator that rebuilds AudioCacheMap objects from a Parcel and allocates typed arrays
 * of them.
 */
package com.mivorio.dev86290.app245500;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioCacheMapCreator implements Parcelable.Creator {
    public Object createFromParcel(Parcel p) {
        return new AudioCacheMap(p);
    }
    
    public Object[] newArray(int size) {
        return new AudioCacheMap[size];
    }
}
