/*
 * Immutable snapshot of one video input: its source, whether a signal is connected, and its
 * resolution and refresh rate. Unlike the enums in this package, which travel as ordinals, the two
 * enum fields are written by name and read back with valueOf. The parcel therefore survives a
 * reordering of constants but not a renaming. The read order in the Parcel constructor must match
 * writeToParcel exactly.
 */
package com.obvetia.display.system;

import android.os.Parcel;
import android.os.Parcelable;

public class HdmiInputSignalStatus implements Parcelable {

    private final VideoInputSource inputSource;
    private final ConnectionStatus connectionStatus;
    private final int width;
    private final int height;
    private final float refreshRate;

    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTED
    }

    public HdmiInputSignalStatus(VideoInputSource inputSource, ConnectionStatus connectionStatus, int width, int height, float refreshRate) {
        this.inputSource = inputSource;
        this.connectionStatus = connectionStatus;
        this.width = width;
        this.height = height;
        this.refreshRate = refreshRate;
    }

    protected HdmiInputSignalStatus(Parcel in) {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException if
        // the string read is null.
        this.inputSource = VideoInputSource.valueOf(in.readString());
        this.connectionStatus = ConnectionStatus.valueOf(in.readString());
        this.width = in.readInt();
        this.height = in.readInt();
        this.refreshRate = in.readFloat();
    }

    public static final Creator<HdmiInputSignalStatus> CREATOR = new Creator<HdmiInputSignalStatus>() {
        @Override
        public HdmiInputSignalStatus createFromParcel(Parcel in) {
            return new HdmiInputSignalStatus(in);
        }

        @Override
        public HdmiInputSignalStatus[] newArray(int size) {
            return new HdmiInputSignalStatus[size];
        }
    };

    public VideoInputSource getVideoInputSource() {
        return this.inputSource;
    }

    public ConnectionStatus getConnectionStatus() {
        return this.connectionStatus;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public float getRefreshRate() {
        return this.refreshRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // name() needs non-null inputSource and connectionStatus; a null field fails here with
        // NullPointerException.
        parcel.writeString(this.inputSource.name());
        parcel.writeString(this.connectionStatus.name());
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeFloat(this.refreshRate);
    }
}
