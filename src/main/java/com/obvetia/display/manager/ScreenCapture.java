package com.obvetia.display.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import com.obvetia.display.system.Version;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 화면 스크린샷을 수행하는 클래스입니다.<br />
 */
public class ScreenCapture {
    /**
     * This list is filled once by initialize. Every entry is a HardwareScreenCapture, and the
     * loops below cast on that.
     */
    private static final List<CaptureProvider> screenCaptures = new CopyOnWriteArrayList<>();
    /**
     * This is the default executor for file captures. It has a single thread, so queued captures
     * run one at a time in submission order.
     */
    private static final ExecutorService runningExecutor = Executors.newSingleThreadScheduledExecutor();

    public static boolean isHardwareScreenCaptureSupported(Context context) {
        initialize(context);

        for (CaptureProvider capability : screenCaptures) {
            // This cast holds only while initialize adds nothing but HardwareScreenCapture. Any
            // other CaptureProvider would throw ClassCastException here.
            HardwareScreenCapture hard = (HardwareScreenCapture) capability;
            if (hard.available) return true;
        }

        return false;
    }
    public static Future<File> requestHardwareScreenCapture(Context context, String outputFilePath) {
        return requestHardwareScreenCapture(context, outputFilePath, runningExecutor);
    }
    public static Bitmap requestScreenCapture(Context context) {
        return requestScreenCapture(context, 0);
    }
    /**
     * 기기 내부에서 제공되는 screenshot 기능을 사용합니다.<br />
     * @param context 앱 컨텍스트 입니다
     * @param outputFilePath 현재 디스플레이 내용을 저장할 파일 경로입니다
     */
    public static Future<File> requestHardwareScreenCapture(Context context, String outputFilePath, ExecutorService executor) {
        initialize(context);

        for (CaptureProvider capability : screenCaptures) {
            HardwareScreenCapture hard = (HardwareScreenCapture) capability;
            if (hard.available) {
                return hard.captureToFile(outputFilePath, executor);
            }
        }

        // This is reached when the service lookup failed at construction. initialize runs once, so
        // available is never recomputed afterwards.
        throw new RuntimeException("Unknown error occurred. Device fails all methods for screenshot");
    }

    public static Bitmap requestScreenCapture(Context context, int screenIndex) {
        /* 가능하다면 압축 포맷을 지정하는 API로 스크린 캡쳐 */
        try {
            // Only the version check in the compressed API throws UnsupportedOperationException
            // unwrapped. Binder failures there arrive as RuntimeException and do not fall back.
            return requestScreenCapture(context, screenIndex, Bitmap.CompressFormat.PNG, 100);
        } catch (UnsupportedOperationException ignored) {
            // nop
        }

        /* 지원되지 않으면 이전 API로 스크린 캡쳐 */
        ServiceImpl.throwIfUnsupported(context, 0, 13);
        try {
            final ParcelFileDescriptor pipe = ServiceImpl.getBinder(context).takeScreenShot(Version.get(), screenIndex);
            try (InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pipe)) {
                // decodeStream returns null when the received bytes are not a decodable image.
                return BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 기기 내부에서 주어진 디스플레이의 스크린샷을 Bitmap으로 가져옵니다.<br />
     *
     * @param context 앱 컨텍스트 입니다
     * @param targetDisplay 스크린샷을 가져오고자 하는 디스플레이 입니다
     * @return 주어진 디스플레이의 스크린샷입니다. 사용이 끝난 후 {@link Bitmap#recycle()} 을 호출해주세요
     */
    public static Bitmap requestScreenCapture(Context context, int targetDisplay, Bitmap.CompressFormat format, int quality) {
        ServiceImpl.throwIfUnsupported(context, 0, 17);
        try {
            // The format travels as its ordinal, so the receiver must agree on the order of
            // Bitmap.CompressFormat constants.
            final ParcelFileDescriptor pipe = ServiceImpl.getBinder(context).takeScreenShotWithCompressFormat(Version.get(), targetDisplay, format.ordinal(), quality);
            try (InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pipe)) {
                return BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This fills the provider list at most once. The re-check under the lock keeps two threads
     * from both adding a provider.
     */
    private static void initialize(Context context) {
        if (!screenCaptures.isEmpty()) return;

        synchronized (ScreenCapture.class) {
            if (!screenCaptures.isEmpty()) return;

            /* Screen capture to file by HardwareScreenCapture method */
            screenCaptures.add(new HardwareScreenCapture());
        }
    }
}
