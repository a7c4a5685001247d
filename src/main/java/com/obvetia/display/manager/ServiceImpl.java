/*
 * Hands Schedule and ScreenCapture a shared IPlatformService and the version it reported, created
 * lazily with double-checked locking on one lock object. If the version query fails with
 * RemoteException, the version falls back to Version.create(0, 4). throwIfUnsupported compares a
 * caller's required major and minor against that version. setBinder swaps in a supplied service
 * directly.
 */
package com.obvetia.display.manager;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.obvetia.display.system.IPlatformService;
import com.obvetia.display.system.Version;

/**
 * Caches one connection to "obvetia.platform". The cache is cleared when that binder dies, so the
 * next getInstance connects again.
 */
class ServiceImpl {
    private static final String TAG = "ServiceImpl";
    private static final Object lock = new Object();
    /**
     * Volatile, so the unlocked first checks in getInstance and checkAlive see a fully published
     * instance.
     */
    private static volatile ServiceImpl instance;

    private final IPlatformService service;
    private final IBinder.DeathRecipient deathRecipient;
    private int version;

    public static IPlatformService getBinder(Context context) {
        return getInstance(context).service;
    }
    @SuppressWarnings("SameParameterValue")
    public static void throwIfUnsupported(Context context, int major, int minor) {
        final int version = getInstance(context).version;
        // Throws when the major is lower, or equal with a lower minor. For example, if getMajor
        // gives 0 and getMinor gives 4, a request for 0 and 13 throws.
        if (Version.getMajor(version) < major || (Version.getMajor(version) == major && Version.getMinor(version) < minor)) {
            throw new UnsupportedOperationException("API is not supported in this device", new Throwable());
        }
    }
    /**
     * True if already connected or if the service is currently registered; it never creates an
     * instance.
     */
    public static boolean checkAlive() {
        if (instance != null) return true;

        synchronized (lock) {
            if (instance != null) return true;
            try {
                IBinder binder = ServiceManager.getService("obvetia.platform");
                return binder != null;
            } catch (Exception e) {
                return false;
            }
        }
    }
    public static void setBinder(IPlatformService service) {
        synchronized (lock) {
            ServiceImpl injected = new ServiceImpl(service);
            // Stores the largest int as the version instead of asking the injected service for
            // one.
            injected.version = Integer.MAX_VALUE;
            instance = injected;
        }
    }
    private static ServiceImpl getInstance(Context context) {
        if (instance != null) return instance;

        synchronized (lock) {
            if (instance != null) return instance;
            return instance = new ServiceImpl(context);
        }
    }
    public ServiceImpl(Context context) {
        deathRecipient = this::onServiceDied;

        IBinder binder = ServiceManager.getService("obvetia.platform");
        // Propagates out of getInstance unchanged; Schedule rethrows it as is, since it is a
        // RuntimeException.
        if (binder == null) throw new IllegalStateException("Service is not registered");

        try {
            binder.linkToDeath(deathRecipient, 0);
        } catch (RemoteException e) {
            throw new IllegalStateException("Service binder is already dead", e);
        }
        service = IPlatformService.Stub.asInterface(binder);
        try {
            version = service.getServiceVersion();
        } catch (RemoteException e) {
            version = Version.create(0, 4);
        }
    }
    private ServiceImpl(IPlatformService service) {
        deathRecipient = this::onServiceDied;
        this.service = service;
    }
    /**
     * Runs on binder death and clears whatever instance is current, even one put in by setBinder.
     */
    private void onServiceDied() {
        synchronized (lock) {
            Log.w(TAG, "onServiceDied()");
            instance = null;
        }
    }
}
