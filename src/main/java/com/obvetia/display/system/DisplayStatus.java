/*
 * Tells whether a display's screen is on, off or detached. It crosses process boundaries as its
 * ordinal int, and CREATOR maps that int back to the constant.
 */
package com.obvetia.display.system;

import android.os.Parcel;
import android.os.Parcelable;

public enum DisplayStatus implements Parcelable {
    SCREEN_ON,
    SCREEN_OFF,
    DETACHED;

    public static final Creator<DisplayStatus> CREATOR = new Creator<DisplayStatus>() {
        @Override
        public DisplayStatus createFromParcel(Parcel parcel) {
            int ordinal = parcel.readInt();
            // Only 0..2 map to a constant; any other value throws IndexOutOfBoundsException.
            if (ordinal < 0 || ordinal >= values().length) throw new IndexOutOfBoundsException();
            return values()[ordinal];
        }

        @Override
        public DisplayStatus[] newArray(int size) {
            return new DisplayStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(ordinal());
    }
}
