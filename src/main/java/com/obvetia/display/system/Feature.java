/*
 * Lists lockable device features that travel as their ordinal, and lets each one read or write an
 * int status through an injected IPlatformService. Each constant is a single shared instance, so
 * the service stored by injectService is seen by every caller of that constant until it is
 * replaced. set and get pass the constant and Version.get() to the service.
 */
package com.obvetia.display.system;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link #set(int)}, {@link #get()} 를 사용하기 이전에 FeatureList.getSupportedFeatures 를 먼저 호출해서
 * 서비스가 주입되어 있어야 합니다.
 */
public enum Feature implements Parcelable {
    BLOCK_REMOTE_CONTROL,
    BLOCK_REMOTE_CONTROL_EXCEPTS_POWER,
    BLOCK_REMOTE_CONTROL_WITHOUT_PASSWORD_POPUP,
    BLOCK_TOUCH_EVENT,
    BLOCK_USB_POWER,
    /**
     * Kept in place because the wire form is the ordinal; removing it would shift BLOCK_HDMI_IN
     * and BLOCK_RS232_CONTROL down by one.
     */
    @Deprecated
    BLOCK_RS232_CRTROL,
    BLOCK_HDMI_IN,
    BLOCK_RS232_CONTROL;


    public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) {
            int ordinal = in.readInt();
            if (ordinal < 0 || ordinal >= values().length) throw new IndexOutOfBoundsException();
            return values()[ordinal];
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    private IPlatformService service = null;

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    public void injectService(IPlatformService service) {
        this.service = service;
    }

    public void set(int v) {
        if (this.service == null) {
            throw new IllegalStateException("MUST be execute FeatureList.getSupportedFeatures before call");
        }

        try {
            service.setFeatureStatus(Version.get(), this, v);
        } catch (Exception e) {
            // Unchecked exceptions pass through unchanged, and checked ones are wrapped, so set
            // and get need no throws clause.
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            throw new RuntimeException(e);
        }
    }

    public int get() {
        if (this.service == null) {
            throw new IllegalStateException("MUST be execute FeatureList.getSupportedFeatures before call");
        }

        try {
            return service.getFeatureStatus(Version.get(), this);
        } catch (Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException)e;
            throw new RuntimeException(e);
        }
    }
}
