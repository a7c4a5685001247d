/*
 * Binder callback for reporting install progress. onInstallEvent carries one of the STATUS_ codes,
 * a package name and an optional Bundle of extras keyed by the EXTRA_ constants. The reporting
 * side calls asInterface on the listener's binder and gets either the local object or a Proxy that
 * marshals the three arguments. The listener's Stub subclass unpacks them in onTransact in the
 * same order and calls its implementation.
 */
package com.obvetia.display.system;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface InstallListener extends IInterface {

    /**
     * Status codes run from 0 to 5 and are passed as the event argument; nothing here checks the
     * range.
     */
    public static final int STATUS_CREATING = 0;
    public static final int STATUS_STARTING = 1;
    public static final int STATUS_WRITING = 2;
    public static final int STATUS_COMMITING = 3;
    public static final int STATUS_FINISHED = 4;
    public static final int STATUS_FAILED = 5;

    /**
     * These are Bundle keys; both sides must use the same strings, not merely the same constant
     * names.
     */
    public static final String EXTRA_ERROR_REASON = "error.eason";
    public static final String EXTRA_WRITTEN = "write.count";
    public static final String EXTRA_MAX_SIZE = "write.max";

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements InstallListener {
        private static class Proxy implements InstallListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            /**
             * The call waits for the listener to return, because transact is given flags 0 rather
             * than FLAG_ONEWAY.
             */
            @Override public void onInstallEvent(int event, String pkg, Bundle extras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(event);
                    _data.writeString(pkg);
                    // A null Bundle is sent as a 0 marker and arrives as null.
                    _Parcel.writeTypedObject(_data, extras, 0);
                    mRemote.transact(Stub.TRANSACTION_onInstallEvent, _data, _reply, 0);
                    // An exception recorded by the listener is rethrown here on the reporting
                    // side.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.obvetia.display.system.InstallListener interface,
         * generating a proxy if needed.
         */
        public static InstallListener asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            // Returns the same-process implementation when one is registered, which skips
            // marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof InstallListener))) {
                return ((InstallListener)iin);
            }
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user transaction codes carry the token written by writeInterfaceToken.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onInstallEvent:
                {
                    int _arg0;
                    // The read order must match the Proxy's write order: event, package, then
                    // extras.
                    _arg0 = data.readInt();
                    String _arg1;
                    _arg1 = data.readString();
                    Bundle _arg2;
                    _arg2 = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    this.onInstallEvent(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    // Other codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        /**
         * There is a single method, so its code is FIRST_CALL_TRANSACTION itself.
         */
        static final int TRANSACTION_onInstallEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }
    void onInstallEvent(int event, String pkg, Bundle extras) throws RemoteException;
    /** Default implementation for InstallListener. */
    public static class Default implements InstallListener {
        /**
         * Ignores every event.
         */
        @Override public void onInstallEvent(int event, String pkg, Bundle extras) throws RemoteException {
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
    /**
     * Uses the same null-marker convention that the Proxy and onTransact rely on: 0 for null, or 1
     * followed by the object's data.
     */
    class _Parcel {
        private static <T> T readTypedObject(
                Parcel parcel,
                Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        private static <T extends Parcelable> void writeTypedObject(
                Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Must be equal on both ends for enforceInterface to accept the call.
     */
    public static final java.lang.String DESCRIPTOR = "com.obvetia.display.system.InstallListener";
}
