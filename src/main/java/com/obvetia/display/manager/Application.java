package com.obvetia.display.manager;

import android.content.Context;

import com.obvetia.display.system.Version;

public class Application {
    /**
     * @param context {@link Context} for bind internal service
     * @return true if the platform service can clear application data
     */
    public static boolean isSupported(Context context) {
        try {
            ServiceImpl.throwIfUnsupported(context, 0, 18);
            return true;
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    /**
     * clear all data of an application
     * @param context {@link Context} for bind internal service
     * @param packageName package name
     * @throws UnsupportedOperationException if the platform service is older than 0.18
     */
    public static void clearData(Context context, String packageName) {
        ServiceImpl.throwIfUnsupported(context, 0, 18);

        try {
            ServiceImpl.getBinder(context).clearApplicationData(Version.get(), packageName);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }
}
