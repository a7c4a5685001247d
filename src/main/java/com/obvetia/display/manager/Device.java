package com.obvetia.display.manager;

import android.content.Context;

import com.obvetia.display.system.IPlatformService;
import com.obvetia.display.system.Version;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Device identity and diagnostics. Failures are printed and rethrown as in Display.
 */
public class Device {
    /**
     * @return serial number of the device, possibly blank
     */
    public static String getSerialNumber(Context context) {
        try {
            return ServiceImpl.getBinder(context).getSerialNumber(Version.get());
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * @return true if the platform service is registered on this device
     */
    public static boolean supportPlatformApis() {
        return ServiceImpl.checkAlive();
    }

    /**
     * Writes a bug report to the given file.
     * @return completes with the file once the report is written
     * @throws UnsupportedOperationException if the platform service is older than 0.18
     */
    public static Future<File> requestBugReport(Context context, File output, ExecutorService executor) {
        return capture(context, output, executor, false);
    }

    /**
     * Writes the dumpsys output to the given file.
     * @return completes with the file once the output is written
     * @throws UnsupportedOperationException if the platform service is older than 0.18
     */
    public static Future<File> requestDumpsys(Context context, File output, ExecutorService executor) {
        return capture(context, output, executor, true);
    }

    private static Future<File> capture(Context context, File output, ExecutorService executor, boolean dumpsys) {
        // The gate throws to the caller; service failures surface from Future.get as ExecutionException.
        ServiceImpl.throwIfUnsupported(context, 0, 18);
        return executor.submit(() -> {
            // As in HardwareScreenCapture, the file is created and opened up before its path goes
            // to the service.
            output.createNewFile();
            output.setWritable(true, false);
            output.setReadable(true, false);
            IPlatformService service = ServiceImpl.getBinder(context);
            if (dumpsys) {
                service.requestDumpsys(Version.get(), output.getAbsolutePath());
            } else {
                service.requestBugReport(Version.get(), output.getAbsolutePath());
            }
            return output;
        });
    }
}
