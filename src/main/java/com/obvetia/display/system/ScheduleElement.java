/*
 * One scheduled action. Its id, ScheduleType and nickname are fixed at construction, while its
 * execution time is set separately and starts at Long.MAX_VALUE. It is parcelled as id, type,
 * execution time and nickname, and CREATOR reads them back in that order before rebuilding the
 * object with the constructor and setExecutionTime.
 */
package com.obvetia.display.system;

import android.os.Parcel;
import android.os.Parcelable;

public class ScheduleElement implements Parcelable {

    public static final String EXTRA_DELAY = "delay";
    public static final String EXTRA_EXECUTION_TIME = "execTime";
    public static final String EXTRA_NICKNAME = "nickname";
    public static final String EXTRA_TRIGGER_CPU_TIME = "triggerCpuTime";
    public static final String EXTRA_TRIGGER_TIME = "triggerTime";

    public static final Parcelable.Creator<ScheduleElement> CREATOR = new Parcelable.Creator<ScheduleElement>(){
        @Override
        public ScheduleElement createFromParcel(Parcel in) {
            long id = in.readLong();
            ScheduleType type = in.readParcelable(ScheduleElement.class.getClassLoader());
            // A null type read from the parcel is rejected, so every element created from a parcel
            // has a type.
            if(type == null) throw new IllegalArgumentException();
            long exec = in.readLong();
            String nickname = in.readString();
            ScheduleElement element = new ScheduleElement(id, type, nickname);
            element.setExecutionTime(exec);
            return element;
        }

        @Override
        public ScheduleElement[] newArray(int size) {
            return new ScheduleElement[size];
        }
    };



    private final long id;
    private final ScheduleType type;
    private final String nickname;
    /**
     * Stays Long.MAX_VALUE until setExecutionTime is called; it is the only mutable field.
     */
    private long executeTime = Long.MAX_VALUE;

    public ScheduleElement(long id, ScheduleType type, String nickname) {
        this.id = id;
        this.type = type;
        this.nickname = nickname;
    }


    public long getId() {
        return id;
    }

    public ScheduleType getType() {
        return type;
    }

    public String getNickname() {
        return nickname;
    }




    public long getExecuteTime() {
        return executeTime;
    }

    public void setExecutionTime(long time) {
        this.executeTime = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // writeParcelable records the class name before the ordinal, so readParcelable can find
        // CREATOR through the class loader given on read.
        dest.writeParcelable(this.type, flags);
        dest.writeLong(executeTime);
        dest.writeString(nickname);
    }
}
