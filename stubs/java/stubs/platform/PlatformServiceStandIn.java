/*
 * Stand-in for the display's platform service "obvetia.platform". On a display that service belongs
 * to the device's system, not to this program; here it keeps the device's state in memory.
 * register() adds it under that name to the service manager of the Robolectric host (tests and the
 * start), as the device's system registers its service; the program itself has no code path for it.
 */
package stubs.platform;

import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.Display;

import com.obvetia.display.system.BacklightSensorStatus;
import com.obvetia.display.system.DisplayAttribute;
import com.obvetia.display.system.DisplayId;
import com.obvetia.display.system.DisplayStatus;
import com.obvetia.display.system.FactoryModeStatus;
import com.obvetia.display.system.Feature;
import com.obvetia.display.system.IPlatformService;
import com.obvetia.display.system.InstallListener;
import com.obvetia.display.system.ScheduleElement;
import com.obvetia.display.system.ScheduleType;
import com.obvetia.display.system.Version;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PlatformServiceStandIn extends IPlatformService.Stub {
    private static final int ATTRIBUTE_MIN = 0;
    private static final int ATTRIBUTE_MAX = 100;
    private static final int[] ROTATIONS = {0, 1, 2, 3};

    public volatile String serialNumber = "";
    public volatile int serviceVersion = Version.get();
    public final Set<ScheduleType> supportedScheduleTypes = Collections.synchronizedSet(EnumSet.allOf(ScheduleType.class));
    public final List<String> clearDataRequests = Collections.synchronizedList(new ArrayList<>());
    public volatile int rebootRequests;

    /** display id -> {width, height, density, rotation} */
    private final Map<Integer, int[]> displays = new TreeMap<>();
    private final Map<DisplayAttribute, Integer> attributes = new EnumMap<>(DisplayAttribute.class);
    private final Map<Long, ScheduleElement> schedules = new TreeMap<>();
    private long nextScheduleId = 1;
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Set<String> granted = new HashSet<>();
    private final Set<String> systemAccess = new HashSet<>();
    public final List<String> installed = Collections.synchronizedList(new ArrayList<>());
    private final Map<Feature, Integer> features = new EnumMap<>(Feature.class);

    public PlatformServiceStandIn() {
        attributes.put(DisplayAttribute.BRIGHTNESS, ATTRIBUTE_MAX / 2);
        attributes.put(DisplayAttribute.CONTRAST, ATTRIBUTE_MAX / 2);
        for (Feature feature : Feature.values()) features.put(feature, 0);
    }

    /** Registers a new stand-in as "obvetia.platform" and drops the SDK's cached connection. */
    public static PlatformServiceStandIn register() {
        PlatformServiceStandIn service = new PlatformServiceStandIn();
        ShadowServiceManager.addBinderService("obvetia.platform", IPlatformService.class, service);
        try {
            Field cached = Class.forName("com.obvetia.display.manager.ServiceImpl").getDeclaredField("instance");
            cached.setAccessible(true);
            cached.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return service;
    }

    /** The host's displays, read on first use (after the application exists), as the device's service reports its own panels. */
    private synchronized Map<Integer, int[]> displays() {
        if (displays.isEmpty()) {
            for (Display display : RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class).getDisplays()) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                displays.put(display.getDisplayId(), new int[]{metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, display.getRotation()});
            }
        }
        return displays;
    }

    private int[] display(int displayId) {
        int[] display = displays().get(displayId);
        if (display == null) throw new IllegalArgumentException("No display " + displayId);
        return display;
    }

    private int attribute(DisplayAttribute attribute) {
        Integer value = attributes.get(attribute);
        if (value == null) throw new UnsupportedOperationException(attribute + " is not managed");
        return value;
    }

    @Override public int getServiceVersion() { return serviceVersion; }

    @Override public synchronized void changeOrientation(int version, int displayId, int rotation) {
        if (Arrays.stream(ROTATIONS).noneMatch(r -> r == rotation)) throw new IllegalArgumentException("rotation " + rotation);
        display(displayId)[3] = rotation;
    }
    @Override public int getDisplayAttributeMaximum(int version, DisplayAttribute attribute) { return getDisplaysAttributeMaximum(version, attribute, null); }
    @Override public int getDisplayAttributeMinimum(int version, DisplayAttribute attribute) { return getDisplaysAttributeMinimum(version, attribute, null); }
    @Override public int getDisplayAttributeValue(int version, DisplayAttribute attribute) { return getDisplaysAttributeValue(version, attribute, null); }
    @Override public void setDisplayAttributeValue(int version, DisplayAttribute attribute, int value) { setDisplaysAttributeValue(version, attribute, null, value); }
    @Override public synchronized int getDisplaysAttributeMaximum(int version, DisplayAttribute attribute, int[] displayIds) {
        attribute(attribute);
        return ATTRIBUTE_MAX;
    }
    @Override public synchronized int getDisplaysAttributeMinimum(int version, DisplayAttribute attribute, int[] displayIds) {
        attribute(attribute);
        return ATTRIBUTE_MIN;
    }
    @Override public synchronized int getDisplaysAttributeValue(int version, DisplayAttribute attribute, int[] displayIds) {
        return attribute(attribute);
    }
    @Override public synchronized void setDisplaysAttributeValue(int version, DisplayAttribute attribute, int[] displayIds, int value) {
        attribute(attribute);
        attributes.put(attribute, value);
    }
    @Override public BacklightSensorStatus getBacklightSensorStatus(int version) { return BacklightSensorStatus.NOT_SUPPORTED; }
    @Override public synchronized int[] getDisplayIds(int version) {
        return displays().keySet().stream().mapToInt(Integer::intValue).toArray();
    }
    @Override public synchronized DisplayStatus getDisplayStatus(int version, int displayId) {
        return displays().containsKey(displayId) ? DisplayStatus.SCREEN_ON : DisplayStatus.DETACHED;
    }
    @Override public long getPanelCumulativeUptime(int version, int displayId) {
        throw new UnsupportedOperationException("Panel uptime is not tracked");
    }
    @Override public boolean isPanelCumulativeUptimeTrackingSupported(int version, int displayId) { return false; }
    @Override public synchronized List<DisplayAttribute> getSupportedDisplayAttribute(int version) {
        return new ArrayList<>(attributes.keySet());
    }
    @Override public synchronized DisplayId getSupportedDisplayId(int version, DisplayAttribute attribute) {
        attribute(attribute);
        return new DisplayId(Collections.singletonList(new ArrayList<>(displays().keySet())));
    }
    @Override public synchronized int[] getSupportedDisplayOrientation(int version, int displayId) {
        display(displayId);
        return ROTATIONS.clone();
    }
    @Override public synchronized int getDisplayDensity(int version, int displayId) { return display(displayId)[2]; }
    @Override public synchronized void setDisplayDensity(int version, int displayId, int dpi) { display(displayId)[2] = dpi; }
    @Override public synchronized int[] getDisplaySize(int version, int displayId) {
        return Arrays.copyOf(display(displayId), 2);
    }
    @Override public synchronized void setDisplaySize(int version, int displayId, int widthPx, int heightPx) {
        int[] display = display(displayId);
        display[0] = widthPx;
        display[1] = heightPx;
    }

    @Override public synchronized String getSystemSetting(int version, String key) { return settings.get(key); }
    @Override public synchronized void putSystemSetting(int version, String key, String value) { settings.put(key, value); }
    @Override public synchronized void setLocale(int version, String languageTag) { settings.put("locale", languageTag); }

    @Override public synchronized void enablePackage(int version, String packageName, String className, boolean enable) {
        enabled.put(className == null ? packageName : packageName + "/" + className, enable);
    }
    @Override public synchronized void requestPermission(int version, String packageName, String[] permissions) {
        for (String permission : permissions) granted.add(packageName + " " + permission);
    }
    @Override public synchronized void requestGrantSystemAccess(int version, String packageName) { systemAccess.add(packageName); }
    @Override public synchronized void revokeGrantSystemAccess(int version, String packageName) { systemAccess.remove(packageName); }
    @Override public synchronized boolean checkGrantSystemAccess(int version, String packageName) { return systemAccess.contains(packageName); }
    /** Reports the install of a local APK file through the listener, as the platform's installer does. */
    @Override public synchronized void installPackage(int version, String uri, InstallListener listener) throws android.os.RemoteException {
        listener.onInstallEvent(InstallListener.STATUS_STARTING, uri, null);
        String path = Uri.parse(uri).getPath();
        File apk = path == null ? null : new File(path);
        if (apk == null || !apk.isFile()) {
            Bundle error = new Bundle();
            error.putString(InstallListener.EXTRA_ERROR_REASON, "Cannot read " + uri);
            listener.onInstallEvent(InstallListener.STATUS_FAILED, uri, error);
            return;
        }
        Bundle progress = new Bundle();
        progress.putLong(InstallListener.EXTRA_WRITTEN, apk.length());
        progress.putLong(InstallListener.EXTRA_MAX_SIZE, apk.length());
        listener.onInstallEvent(InstallListener.STATUS_WRITING, uri, progress);
        listener.onInstallEvent(InstallListener.STATUS_COMMITING, uri, null);
        installed.add(apk.getAbsolutePath());
        listener.onInstallEvent(InstallListener.STATUS_FINISHED, uri, null);
    }

    /** Returns -1 for an unsupported type, as the SDK expects. */
    @Override public synchronized long addSchedule(int version, ScheduleType type, Bundle extras) {
        if (!supportedScheduleTypes.contains(type)) return -1;
        ScheduleElement element = new ScheduleElement(nextScheduleId++, type, extras.getString(ScheduleElement.EXTRA_NICKNAME));
        element.setExecutionTime(extras.containsKey(ScheduleElement.EXTRA_EXECUTION_TIME)
                ? extras.getLong(ScheduleElement.EXTRA_EXECUTION_TIME)
                : extras.getLong(ScheduleElement.EXTRA_TRIGGER_TIME) + extras.getLong(ScheduleElement.EXTRA_DELAY));
        schedules.put(element.getId(), element);
        return element.getId();
    }
    @Override public synchronized List<ScheduleElement> getSchedules(int version) { return new ArrayList<>(schedules.values()); }
    @Override public synchronized boolean removeSchedule(int version, long scheduleId) { return schedules.remove(scheduleId) != null; }
    @Override public boolean isScheduleSupported(int version, ScheduleType type) { return supportedScheduleTypes.contains(type); }

    @Override public ParcelFileDescriptor takeScreenShot(int version, int displayId) {
        throw new UnsupportedOperationException("No screen to capture");
    }
    @Override public ParcelFileDescriptor takeScreenShotWithCompressFormat(int version, int displayId, int format, int quality) {
        throw new UnsupportedOperationException("No screen to capture");
    }
    @Override public FactoryModeStatus getFactoryModeStatus(int version) { return FactoryModeStatus.CUSTOMER; }
    @Override public synchronized List<Feature> getSupportedFeatureList(int version) { return new ArrayList<>(features.keySet()); }
    @Override public synchronized int getFeatureStatus(int version, Feature feature) { return features.get(feature); }
    @Override public synchronized void setFeatureStatus(int version, Feature feature, int value) { features.put(feature, value); }

    @Override public String getSerialNumber(int version) { return serialNumber; }
    @Override public void requestBugReport(int version, String outputPath) {
        write(outputPath, "bugreport " + System.currentTimeMillis() + "\n" + dump());
    }
    @Override public void requestDumpsys(int version, String outputPath) { write(outputPath, dump()); }
    @Override public synchronized void reboot(int version) { rebootRequests++; }
    @Override public void clearApplicationData(int version, String packageName) { clearDataRequests.add(packageName); }

    private synchronized String dump() {
        StringBuilder out = new StringBuilder("serial=" + serialNumber + "\nversion=" + Version.getMajor(serviceVersion)
                + "." + Version.getMinor(serviceVersion) + "\n");
        displays().forEach((id, d) -> out.append("display ").append(id).append(' ').append(d[0]).append('x').append(d[1])
                .append(" dpi=").append(d[2]).append(" rotation=").append(d[3]).append('\n'));
        out.append("attributes=").append(attributes).append('\n');
        schedules.values().forEach(s -> out.append("schedule ").append(s.getId()).append(' ').append(s.getType())
                .append(" \"").append(s.getNickname()).append("\" at ").append(s.getExecuteTime()).append('\n'));
        out.append("reboots=").append(rebootRequests).append("\ncleared=").append(clearDataRequests)
                .append("\ninstalled=").append(installed).append("\nsettings=").append(settings).append("\nenabled=").append(enabled)
                .append("\ngranted=").append(granted).append("\nsystemAccess=").append(systemAccess).append('\n');
        return out.toString();
    }

    private static void write(String path, String text) {
        try {
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + path, e);
        }
    }
}
