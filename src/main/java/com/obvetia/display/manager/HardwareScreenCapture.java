/*
 * Captures the screen into a file through a system service that is found by reflection on
 * ServiceManager, using an int-returning transaction that takes the output path. The constructor
 * connects once. It sets available only when both the binder lookup and the container's
 * getSystemService call succeed. Each capture runs on an executor the caller supplies. When
 * CaptureDeathRecipient has cleared the service after the remote process died, the capture
 * reconnects under the class lock first.
 */
package com.obvetia.display.manager;

import android.annotation.SuppressLint;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class HardwareScreenCapture implements CaptureProvider {
    /**
     * False when the constructor's connection attempt failed; later reconnects in captureToFile
     * never update it.
     */
    public boolean available;
    public SystemService systemService;
    @SuppressWarnings("FieldCanBeLocal")
    public IBinder serviceBinder;
    @SuppressWarnings("FieldCanBeLocal")
    public final CaptureDeathRecipient deathRecipient;

    /**
     * Also links deathRecipient, so a later death clears the cached fields. A missing service
     * surfaces as IllegalAccessException.
     */
    public final IBinder lookupBinder() throws RemoteException, ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class<?> clz = Class.forName("android.os.ServiceManager");
        final Method method = clz.getMethod("getService", String.class);
        //noinspection ConstantConditions
        final IBinder service = (IBinder) method.invoke(null, "ifpdmidware");
        if (service == null) {
            throw new IllegalAccessException("Could not found system service");
        }

        /* 서비스가 종료되면 연결 정보를 초기화하도록 deathRecipient를 등록합니다. */
        service.linkToDeath(deathRecipient, 0);

        return service;
    }

    @SuppressLint("PrivateApi")
    public HardwareScreenCapture() {
        // Created before lookupBinder, which links it to the binder it finds.
        deathRecipient = new CaptureDeathRecipient(this);
        available = false;
        try {
            serviceBinder = lookupBinder();
            systemService = ((ServiceContainerProxy) ServiceContainerStub.asInterface(serviceBinder)).getSystemService();
            if (systemService == null) throw new RuntimeException("Service is null");

            available = true;
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException | RemoteException | RuntimeException e) {
            Log.i("ScreenCapture", "Could not found system service", e);
        }
    }

    public final Future captureToFile(String outputFilePath, ExecutorService executor) {
        return executor.submit(() -> {
            // A local copy, so this capture keeps using one service even if the death recipient
            // clears the field in the meantime.
            SystemService service = systemService;
            if (service == null) {
                synchronized (HardwareScreenCapture.class) {
                    if (systemService == null) {
                        try {
                            serviceBinder = lookupBinder();
                            service = systemService = ((ServiceContainerProxy) ServiceContainerStub.asInterface(serviceBinder)).getSystemService();
                            if (service == null) throw new RuntimeException("Service is null");
                        }
                        catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException | RemoteException | RuntimeException e) {
                            throw new RuntimeException("Could not access system service. Maybe fatal crash has occurs in the system");
                        }
                    }
                    // Re-reads the field under the lock, which covers the case where another
                    // thread reconnected first.
                    service = systemService;
                }
            }

            try {
                File output = new File(outputFilePath);
                output.createNewFile();
                output.setWritable(true);
                output.setReadable(true);
                // Any nonzero reply counts as failure; the file created above is left in place.
                if (((SystemServiceProxy) service).getIntParam(outputFilePath) != 0) {
                    throw new RuntimeException("Failed to get screenshot");
                }

                return output;
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
