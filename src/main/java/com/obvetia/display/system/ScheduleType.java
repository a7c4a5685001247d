/*
 * Kinds of scheduled power and display actions, sent across processes as their ordinal. Inserting
 * or reordering constants changes the ints on the wire, so both sides must share this order.
 */
package com.obvetia.display.system;

import android.os.Parcel;
import android.os.Parcelable;

public enum ScheduleType implements Parcelable {
    GOTO_SLEEP,
    WAKEUP,

    DEFAULT_DISPLAY_OFF,
    DEFAULT_DISPLAY_ON,



    POWER_OFF,
    POWER_ON,
    REBOOT,

    SECONDARY_DISPLAY_OFF,
    SECONDARY_DISPLAY_ON,

    ALL_DISPLAYS_OFF,
    ALL_DISPLAYS_ON;



    public static final Parcelable.Creator<ScheduleType> CREATOR = new Parcelable.Creator<ScheduleType>(){

        @Override
        public ScheduleType createFromParcel(Parcel in) {
            int i = in.readInt();
            // Eleven constants give a valid range of 0..10; anything else throws
            // IndexOutOfBoundsException.
            if(i < 0 || i >= ScheduleType.values().length) throw new IndexOutOfBoundsException();
            return ScheduleType.values()[i];
        }

        @Override
        public ScheduleType[] newArray(int size) {
            return new ScheduleType[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }
}
