/*
 * Names a video input, either Android itself or one of three HDMI ports, and parcels it as its
 * ordinal. HdmiInputSignalStatus writes this type by name instead.
 */
package com.obvetia.display.system;

import android.os.Parcel;
import android.os.Parcelable;

public enum VideoInputSource implements Parcelable {
    ANDROID,
    HDMI1,
    HDMI2,
    HDMI3;

    public static final Creator<VideoInputSource> CREATOR = new Creator<VideoInputSource>() {
        @Override
        public VideoInputSource createFromParcel(Parcel parcel) {
            int ordinal = parcel.readInt();
            // Valid ordinals are 0..3 for the four constants; any other value throws
            // IndexOutOfBoundsException.
            if (ordinal < 0 || ordinal >= values().length) throw new IndexOutOfBoundsException();
            return values()[ordinal];
        }

        @Override
        public VideoInputSource[] newArray(int size) {
            return new VideoInputSource[size];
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
