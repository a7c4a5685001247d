/*
 * Clears a HardwareScreenCapture's cached binder and service when the remote process dies, so that
 * its next captureToFile looks the service up again.
 */
package com.obvetia.display.manager;

import android.os.IBinder;

public final class CaptureDeathRecipient implements IBinder.DeathRecipient {
    public final HardwareScreenCapture capture;

    public CaptureDeathRecipient(HardwareScreenCapture capture) {
        this.capture = capture;
    }
    @Override
    public final void binderDied() {
        // This is the same class-wide lock that captureToFile holds while reconnecting.
        synchronized (HardwareScreenCapture.class) {
            if (capture.serviceBinder != null) {
                capture.serviceBinder.unlinkToDeath(this, 0);
                capture.serviceBinder = null;
                capture.systemService = null;
            }
        }
    }
}
