/*
 * Client-side proxy that sends transaction code 2 to the container binder and turns the strong
 * binder in the reply into a SystemService. Both Parcels are recycled in the finally block,
 * including on the early null returns.
 */
package com.obvetia.display.manager;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class ServiceContainerProxy implements ServiceContainer {
    public final IBinder binder;

    public ServiceContainerProxy(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    public final SystemService getSystemService() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.mk.service.ifpd.app.midware.IServiceContainer");
            // If transact reports false, null is returned, which makes HardwareScreenCapture treat
            // the service as absent.
            if (!binder.transact(2, _data, _reply, 0)) {
                return null;
            } else {
                // Rethrows any exception the remote side wrote, before the binder is read.
                _reply.readException();
                IBinder binder = _reply.readStrongBinder();
                if (binder == null) return null;
                IInterface iface = binder.queryLocalInterface("com.mk.service.ifpd.app.midware.ISystemService");
                // An object in the same process is used directly; a remote one is wrapped in
                // SystemServiceProxy.
                return (iface instanceof SystemService) ? (SystemService) iface : new SystemServiceProxy(binder);
            }
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
