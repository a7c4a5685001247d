/*
 * Proxy whose single call writes a string after the service token, sends transaction code 27, and
 * returns the int from the reply.
 */
package com.obvetia.display.manager;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SystemServiceProxy implements SystemService {
    public final IBinder binder;

    public SystemServiceProxy(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    public final int getIntParam(String arg1) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mk.service.ifpd.app.midware.ISystemService");
            _data.writeString(arg1);
            // A false transact result returns 0, which is the same value captureToFile accepts as
            // success.
            if (!binder.transact(27, _data, _reply, 0)) {
                return 0;
            } else {
                _reply.readException();
                return _reply.readInt();
            }
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
