package com.obvetia.display.manager;

import android.content.Context;

import com.obvetia.display.system.Version;

public class Power {
    /**
     * reboot the device
     * @param context {@link Context} for bind internal service
     */
    public static void reboot(Context context) {
        try {
            ServiceImpl.getBinder(context).reboot(Version.get());
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }
}
