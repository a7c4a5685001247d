/*
 * asInterface gives a ServiceContainer for a binder. It returns the local object when the binder
 * lives in this process, otherwise a ServiceContainerProxy that makes transactions against the
 * remote binder.
 */
package com.obvetia.display.manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * 시스템 service container에 접근하기 위한 client API 입니다.
 */
public abstract class ServiceContainerStub extends Binder implements ServiceContainer {
    public static ServiceContainer asInterface(IBinder binder) {
        IInterface iface = binder.queryLocalInterface("com.mk.service.ifpd.app.midware.IServiceContainer");
        return (iface instanceof ServiceContainer) ? (ServiceContainer) iface : new ServiceContainerProxy(binder);
    }
}
