package me.selvenia.nsignage.manager.device

import com.obvetia.display.manager.Schedule
import com.obvetia.display.system.ScheduleType
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import me.selvenia.nsignage.model.data.DeviceDayTime
import me.selvenia.nsignage.model.data.DeviceScheduleData
import me.selvenia.nsignage.model.data.DeviceTimeRange
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.platform.PlatformServiceStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceScheduleManagerTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = restartManager()

    private fun restartManager() {
        DeviceScheduleManager.getInstance(context).cleanup()
        DeviceScheduleManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun platformSchedules() = Schedule.list(context).map {
        it.type to LocalDateTime.ofInstant(Instant.ofEpochMilli(it.executeTime), ZoneId.systemDefault())
    }.toSet()

    @Test
    fun scheduleIsStoredRestoredAtStartAndSetAsPlatformPowerSchedules() {
        PlatformServiceStandIn.register()
        val weekdays = listOf(1, 2, 3, 4, 5)
        DeviceScheduleManager.getInstance(context).setDeviceSchedule(
            DeviceScheduleData(serial_no = "SN-13", daytimes = listOf(DeviceDayTime(weekdays, listOf(DeviceTimeRange("08:00", "20:00")))))
        )

        val now = LocalDateTime.now()
        val expected = (0L..6L).map { now.toLocalDate().plusDays(it) }
            .filter { it.dayOfWeek.value % 7 in weekdays }
            .flatMap { listOf(ScheduleType.POWER_ON to it.atTime(LocalTime.of(8, 0)), ScheduleType.POWER_OFF to it.atTime(LocalTime.of(20, 0))) }
            .filter { it.second.isAfter(now) }
            .toSet()
        assertEquals(expected, platformSchedules())

        // The next start: a new manager and a platform service that holds no schedules yet.
        restartManager()
        PlatformServiceStandIn.register()
        DeviceScheduleManager.getInstance(context).restoreSavedSchedule()
        assertEquals(expected, platformSchedules())

        // A malformed time fails the set and leaves the old schedule registered and saved.
        val malformed = DeviceScheduleData(serial_no = "SN-13", daytimes = listOf(DeviceDayTime(weekdays, listOf(DeviceTimeRange("8 am", "20:00")))))
        assertTrue(runCatching { DeviceScheduleManager.getInstance(context).setDeviceSchedule(malformed) }.isFailure)
        assertEquals(expected, platformSchedules())
        restartManager()
        PlatformServiceStandIn.register()
        DeviceScheduleManager.getInstance(context).restoreSavedSchedule()
        assertEquals(expected, platformSchedules())
    }
}
