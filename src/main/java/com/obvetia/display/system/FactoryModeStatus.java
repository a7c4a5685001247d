/*
 * One of three modes, CUSTOMER, FACTORY or SUPPORT, parcelled as its ordinal and read back by
 * indexing values().
 */
package com.obvetia.display.system;

import android.os.Parcel;
import android.os.Parcelable;

public enum FactoryModeStatus implements Parcelable {
    CUSTOMER,
    FACTORY,
    SUPPORT;

    public static final Creator<FactoryModeStatus> CREATOR = new Creator<FactoryModeStatus>() {
        @Override
        public FactoryModeStatus createFromParcel(Parcel in) {
            // The int is used directly as an index, so a value outside 0..2 throws
            // ArrayIndexOutOfBoundsException from the array access.
            return values()[in.readInt()];
        }

        @Override
        public FactoryModeStatus[] newArray(int size) {
            return new FactoryModeStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(ordinal());
    }
}
