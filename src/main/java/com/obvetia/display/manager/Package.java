package com.obvetia.display.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obvetia.display.system.Version;

import java.util.List;

public class Package {
    private static final String TAG = "Package";

    /**
     * disable a component
     * @param context {@link Context} for bind internal service
     * @param packageName package name
     * @param className class name with full path
     */
    public static void disableComponent(Context context, String packageName, String className) {
        try {
            // Same service call as disablePackage, narrowed to one component by className.
            ServiceImpl.getBinder(context).enablePackage(Version.get(), packageName, className, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * disable application
     * @param context {@link Context} for bind internal service
     * @param packageName package name
     */
    public static void disablePackage(Context context, String packageName) {
        try {
            // A null class name addresses the whole package. The same service call with a class
            // name toggles one component, and the boolean chooses enable or disable.
            ServiceImpl.getBinder(context).enablePackage(Version.get(), packageName, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * enable a component
     * @param context {@link Context} for bind internal service
     * @param packageName package name
     * @param className class name with full path
     */
    public static void enableComponent(Context context, String packageName, String className) {
        try {
            ServiceImpl.getBinder(context).enablePackage(Version.get(), packageName, className, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * enable application
     * @param context {@link Context} for bind internal service
     * @param packageName package name
     */
    public static void enablePackage(Context context, String packageName) {
        try {
            ServiceImpl.getBinder(context).enablePackage(Version.get(), packageName, null, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * grant system permission only for android
     * @param context {@link Context} for bind internal service
     * @param packageName package name
     * @param permission android permission name
     */
    public static void grantPermission(Context context, String packageName, String permission) {
        // The single permission is wrapped in a one-element array.
        grantPermission(context, packageName, new String[]{permission});
    }

    /**
     * install application
     * @param context {@link Context} for bind internal service
     * @param uri path uri
     */
    public static void install(Context context, Uri uri) {
        install(context, uri, null);
    }

    /**
     * request System Access grant
     * @param context {@link Context} for bind internal service
     * @param packageName application name
     */
    public static void requestGrantSystemAccess(Context context, String packageName) {
        try {
            ServiceImpl.getBinder(context).requestGrantSystemAccess(Version.get(), packageName);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * revoke System Access grant
     * @param context {@link Context} for bind internal service
     * @param packageName application name
     */
    public static void revokeGrantSystemAccess(Context context, String packageName) {
        try {
            ServiceImpl.getBinder(context).revokeGrantSystemAccess(Version.get(), packageName);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * grant system permission only for android
     * @param context {@link Context} for bind internal service
     * @param packageName application name
     * @param permissions android permissions name
     */
    public static void grantPermission(Context context, String packageName, List<String> permissions) {
        // All grantPermission overloads end in the array form. toArray(new String[0]) allocates a
        // correctly sized array, and an empty list sends an empty array.
        grantPermission(context, packageName, permissions.toArray(new String[0]));
    }

    /**
     * install application
     * @param context {@link Context} for bind internal service
     * @param uri path uri
     * @param listener progress listener
     */
    public static void install(Context context, Uri uri, InstallListener listener) {
        // The read grant to the system service package must come before the install call, because
        // the service opens the content itself. The String overloads make no grant, so their URI
        // must already be readable by that package.
        context.grantUriPermission("com.obvetia.display.system", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install(context, uri.toString(), listener);
    }

    /**
     * grant system permission only for android
     * @param context {@link Context} for bind internal service
     * @param packageName application name
     * @param permissions android permissions name
     */
    public static void grantPermission(Context context, String packageName, String[] permissions) {
        try {
            ServiceImpl.getBinder(context).requestPermission(Version.get(), packageName, permissions);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * install application
     * @param context {@link Context} for bind internal service
     * @param uriString path uri
     * @throws RuntimeException if the system service call fails
     */
    public static void install(Context context, String uriString) {
        install(context, uriString, null);
    }

    /**
     * install application with progress listener
     * @param context {@link Context} for bind internal service
     * @param uriString path uri
     * @param listener progress listener
     * @throws RuntimeException if the system service call fails
     */
    public static void install(Context context, String uriString, InstallListener listener) {
        // Unlike the other methods, nothing is printed here. Every exception, runtime ones
        // included, is wrapped in a new RuntimeException, and callers find the original as its
        // cause.
        try {
            ServiceImpl.getBinder(context)
                    .installPackage(Version.get(), uriString, new InstallEventAdapter(uriString, listener));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * check granted system access
     * @param context {@link Context} for bind internal service
     * @param packageName package name
     * @return true if granted, false if not granted or the check failed
     */
    public static boolean checkGrantSystemAccess(Context context,
                                                 String packageName) {
        try {
            // Any failure returns false, the same as not granted, so callers cannot tell the two
            // apart.
            return ServiceImpl.getBinder(context).checkGrantSystemAccess(Version.get(), packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * install progress listener
     */
    public interface InstallListener {
        /**
         * PackageInstaller start
         * @param packageName application package name
         */
        void onStarted(String packageName);

        /**
         * PackageInstaller running
         * @param packageName application package name
         * @param progress written size
         * @param total all size
         */
        void onWriteProgress(String packageName, long progress, long total);

        /**
         * PackageInstaller commit started
         * @param packageName application package name
         */
        void onCommitStart(String packageName);

        /**
         * PackageInstaller successfully finished
         * @param packageName application package name
         */
        void onFinished(String packageName);

        /**
         * PackageInstaller error
         * @param packageName application package name
         * @param message error message
         */
        void onError(String packageName, String message);
    }
}
