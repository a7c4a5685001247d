/*
 * Robolectric tests of the Device, Schedule, Power, Display and Application helpers against a
 * platform service object that is registered fresh before each test and configured through its
 * public fields. They check that the serial number is read from the service and that schedules are
 * added, listed, removed only once, and refused for types the service does not support. They check
 * that a reboot reaches the service. Under an older service version, gated calls must throw,
 * Application must report unsupported, and display ids must fall back to the default display.
 */
package com.obvetia.display.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvetia.display.system.ScheduleElement;
import com.obvetia.display.system.ScheduleType;
import com.obvetia.display.system.Version;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;

import stubs.platform.PlatformServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlatformSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PlatformServiceStandIn service;

    @Before
    public void registerService() {
        service = PlatformServiceStandIn.register();
    }

    @Test
    public void serialNumberComesFromThePlatformService() {
        service.serialNumber = "OBV-2291";
        assertEquals("OBV-2291", Device.getSerialNumber(context));
    }

    @Test
    public void schedulesAreAddedListedAndRemoved() {
        // DisplayControlManager: display off now; DeviceScheduleManager: power on at a time.
        long off = Schedule.add(context, ScheduleType.DEFAULT_DISPLAY_OFF, "OFF Now", 0, ChronoUnit.MINUTES);
        // at carries a time zone, but the listed execute time is compared as epoch milliseconds,
        // so the zone makes no difference.
        ZonedDateTime at = ZonedDateTime.now().plusHours(2);
        assertTrue(Schedule.isSupported(context, ScheduleType.POWER_ON));
        long on = Schedule.add(context, ScheduleType.POWER_ON, "Device Power On", at);

        List<ScheduleElement> listed = Schedule.list(context);
        // Only the two added schedules are listed, and the later one is at index 1.
        assertEquals(2, listed.size());
        assertEquals(ScheduleType.POWER_ON, listed.get(1).getType());
        assertEquals(at.toInstant().toEpochMilli(), listed.get(1).getExecuteTime());

        assertTrue(Schedule.remove(context, on));
        // Removing an id a second time returns false.
        assertFalse(Schedule.remove(context, on));
        // After the power-on schedule is removed, the display-off one is the only entry and keeps
        // its id.
        assertEquals(off, Schedule.list(context).get(0).getId());
    }

    @Test
    public void unsupportedScheduleTypeIsRefused() {
        // supportedScheduleTypes is mutable, so a test can withdraw one type from it.
        service.supportedScheduleTypes.remove(ScheduleType.POWER_OFF);
        assertFalse(Schedule.isSupported(context, ScheduleType.POWER_OFF));
        assertThrows(UnsupportedOperationException.class, () ->
                Schedule.add(context, ScheduleType.POWER_OFF, "Device Power Off", ZonedDateTime.now().plusHours(1)));
    }

    @Test
    public void rebootReachesThePlatformService() {
        Power.reboot(context);
        assertEquals(1, service.rebootRequests);
    }

    @Test
    public void olderServiceFailsGatedCallsAndFallsBackToDefaultDisplay() {
        ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        // A fresh registration replaces the one from registerService, and its version is set to
        // 0.8, under which the assertions expect gated calls to fail.
        service = PlatformServiceStandIn.register();
        service.serviceVersion = Version.create(0, 8);

        // Even with a second display added, only id 0 is returned under this version.
        assertEquals(Collections.singletonList(0), Display.getDisplayIds(context));
        assertThrows(UnsupportedOperationException.class, () -> Display.getDisplaySize(context, 0));
        assertFalse(Application.isSupported(context));
        // The brightness fallback still refuses a value above the maximum (100).
        Display.DisplayOperation brightness = Display.getSupportedDisplayOperations(context).get(0);
        assertThrows(IllegalArgumentException.class, () -> brightness.setValue(101));
    }
}
