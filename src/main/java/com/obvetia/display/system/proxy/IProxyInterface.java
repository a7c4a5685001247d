/*
 * Defines a single binder call, startBugreport, that carries a nullable file descriptor between
 * processes. Callers pass an IBinder to Stub.asInterface, which returns the local object when it
 * lives in the same process and otherwise wraps the binder in Proxy. Proxy writes the interface
 * token, sends TRANSACTION_startBugreport and reads the result back, while Stub.onTransact on the
 * serving side checks the token, calls the concrete startBugreport and writes its result. Both
 * sides encode the descriptor with _Parcel: an int flag of 1 or 0, followed by the object only
 * when it is present.
 */
package com.obvetia.display.system.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IProxyInterface extends android.os.IInterface {
    /**
     * Written first by Proxy and checked by onTransact, so both ends must use the same string or
     * enforceInterface throws.
     */
    public static final String DESCRIPTOR = "com.obvetia.display.system.proxy.IProxyInterface";

    public ParcelFileDescriptor startBugreport() throws RemoteException;

    /**
     * Default implementation for IProxyInterface.
     */
    public static class Default implements IProxyInterface {
        @Override
        public ParcelFileDescriptor startBugreport() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IProxyInterface {
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it and same-process callers skip Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IProxyInterface interface,
         * generating a proxy if needed.
         */
        public static IProxyInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IProxyInterface))) {
                return ((IProxyInterface) iin);
            }
            // Remote binder: every call on the returned object becomes a parcel transaction.
            return new IProxyInterface.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Proxy and onTransact must agree on this code.
         */
        static final int TRANSACTION_startBugreport = (IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user transaction codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION are answered without reading one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_startBugreport: {
                    ParcelFileDescriptor _result = this.startBugreport();
                    // Written before the result because Proxy's readException consumes this header
                    // first.
                    reply.writeNoException();
                    // With this flag a ParcelFileDescriptor closes its own descriptor after
                    // writing, so the served descriptor is handed over to the caller.
                    _Parcel.writeTypedObject(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IProxyInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public ParcelFileDescriptor startBugreport() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make a blocking two-way call, so reply is filled when transact
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_startBugreport, data, reply, 0);
                    // Rethrows an exception the serving side wrote in place of the no-exception
                    // header.
                    reply.readException();
                    ParcelFileDescriptor _result = _Parcel.readTypedObject(reply, ParcelFileDescriptor.CREATOR);
                    return _result;
                } finally {
                    // Both parcels go back to the pool on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /** Helpers to read and write nullable Parcelables. */
    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // A flag of 0 means null was sent; any other value means an object follows.
            if ((0 != parcel.readInt())) {
                return c.createFromParcel(parcel);
            }

            return null;
        }

        /**
         * Inverse of readTypedObject; the leading int lets null cross the boundary.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T p, int parcelableFlags) {
            if (p != null) {
                parcel.writeInt(1);
                p.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

}
