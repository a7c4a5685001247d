/*
 * Binder interface for screen capture: starting and stopping a live view into a caller-supplied
 * Surface, and taking a screenshot that comes back as a file descriptor. Clients call asInterface
 * and get either the local object or a Proxy that packs arguments into a Parcel and calls
 * transact. The server's Stub subclass unpacks the arguments in onTransact in the same order,
 * calls the real method and writes the reply.
 */
package com.obvetia.display.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

public interface IScreenCaptureService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IScreenCaptureService {
        private static class Proxy implements IScreenCaptureService {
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

            @Override public void startLiveView(Surface outSurface, int scale) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // This token lets the server's enforceInterface reject a call meant for a
                    // different interface.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null Surface is sent as a 0 marker; otherwise a 1 is written, followed by
                    // the Surface's contents.
                    _Parcel.writeTypedObject(_data, outSurface, 0);
                    _data.writeInt(scale);
                    mRemote.transact(Stub.TRANSACTION_startLiveView, _data, _reply, 0);
                    // Rethrows an exception the server wrote with writeException; on success it
                    // consumes the no-exception marker.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void stopLiveView(Surface surface) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, surface, 0);
                    mRemote.transact(Stub.TRANSACTION_stopLiveView, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public ParcelFileDescriptor takeScreenShot(int scale) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ParcelFileDescriptor _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(scale);
                    mRemote.transact(Stub.TRANSACTION_takeScreenShot, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, because the reply holds the exception header
                    // before the result; a 0 marker yields null.
                    _result = _Parcel.readTypedObject(_reply, ParcelFileDescriptor.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object as the local implementation, so queryLocalInterface in the
            // same process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.obvetia.display.system.IScreenCaptureService interface,
         * generating a proxy if needed.
         */
        public static IScreenCaptureService asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            // In the same process this returns the Stub itself and calls skip parcelling;
            // otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IScreenCaptureService))) {
                return ((IScreenCaptureService)iin);
            }
            return new Proxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user transaction codes carry an interface token; system codes such as
            // INTERFACE_TRANSACTION are handled without one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code)
            {
                // Answers descriptor queries so a client can check which interface the binder
                // implements.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_startLiveView:
                {
                    Surface _arg0;
                    // Arguments are read in the order the Proxy wrote them: the typed Surface,
                    // then the scale.
                    _arg0 = _Parcel.readTypedObject(data, Surface.CREATOR);
                    int _arg1;
                    _arg1 = data.readInt();
                    this.startLiveView(_arg0, _arg1);
                    // Marks success; the client's readException consumes this marker before
                    // reading any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopLiveView:
                {
                    Surface _arg0;
                    _arg0 = _Parcel.readTypedObject(data, Surface.CREATOR);
                    this.stopLiveView(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_takeScreenShot:
                {
                    int _arg0;
                    _arg0 = data.readInt();
                    ParcelFileDescriptor _result = this.takeScreenShot(_arg0);
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE marks the descriptor as a return value, so
                    // ParcelFileDescriptor closes its local copy once it has been written.
                    _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                default:
                {
                    // Unknown codes fall through to Binder, which handles system transactions or
                    // returns false.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        /**
         * The Proxy and onTransact both use these codes, so client and server must be built with
         * the same values.
         */
        static final int TRANSACTION_startLiveView = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_stopLiveView = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_takeScreenShot = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
    void startLiveView(Surface surface, int scale) throws RemoteException;
    void stopLiveView(Surface surface) throws RemoteException;
    ParcelFileDescriptor takeScreenShot(int scale) throws RemoteException;
    /** Default implementation for IScreenCaptureService. */
    public static class Default implements IScreenCaptureService {
        /**
         * No-op implementation: calls do nothing, and both takeScreenShot and asBinder return
         * null.
         */
        @Override public void startLiveView(Surface surface, int scale) throws RemoteException {
        }
        @Override public void stopLiveView(Surface surface) throws RemoteException {
        }
        @Override public ParcelFileDescriptor takeScreenShot(int scale) throws RemoteException {
            return null;
        }
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
    /**
     * Helpers for nullable Parcelables: an int marker, 0 for null and 1 for present, comes before
     * the object's own data.
     */
    class _Parcel {
        private static <T> T readTypedObject(
                Parcel parcel,
                Parcelable.Creator<T> c) {
            // Any nonzero marker counts as present, although writeTypedObject only writes 1.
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
     * Sent as the interface token and checked by enforceInterface, so it must be identical in
     * client and server.
     */
    public static final java.lang.String DESCRIPTOR = "com.obvetia.display.system.IScreenCaptureService";
}
