/*
 * Keeps one device power schedule, saved through DeviceScheduleStore, and turns the first time
 * range of its first daytime into POWER_ON and POWER_OFF entries registered with Schedule for
 * matching weekdays over the next seven days. setDeviceSchedule and restoreSavedSchedule install a
 * schedule: they remove the registered IDs, register new ones and start a coroutine loop. Each
 * minute, that loop registers a fresh week once the furthest registered event is less than two
 * days away. currentScheduleIds and latestScheduledTime are shared between removing and
 * registering, so every removal resets both before new entries are added.
 */
package me.selvenia.nsignage.manager.device

import android.content.Context
import android.util.Log

import com.obvetia.display.manager.Schedule
import com.obvetia.display.system.ScheduleType

import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import me.selvenia.nsignage.manager.logging.DeviceLoggingManager
import me.selvenia.nsignage.model.data.DeviceScheduleData

class DeviceScheduleManager private constructor(private val context: Context) {
    companion object {
        private const val TAG = "DeviceScheduleManager"
        private const val CHECK_INTERVAL = 60000L // Check every minute
        private const val RENEW_THRESHOLD_DAYS = 2L // Renew if less than 2 days remaining

        @Volatile
        private var instance: DeviceScheduleManager? = null

        /**
         * Double-checked locking on the companion; the application context is kept, so the
         * singleton never holds an Activity.
         */
        fun getInstance(context: Context): DeviceScheduleManager {
            return instance ?: synchronized(this) {
                instance ?: DeviceScheduleManager(
                    context.applicationContext
                ).also { instance = it }
            }
        }
    }

    private val scheduleStore = DeviceScheduleStore(context)

    private var currentSchedule: DeviceScheduleData? = null
    /**
     * Holds the IDs returned by Schedule.add. The list is emptied after every removal pass,
     * including IDs whose removal threw.
     */
    private var currentScheduleIds: MutableList<Long> = mutableListOf() // Track multiple schedule IDs
    /**
     * Latest time among all registered events. It is null when nothing is registered, which makes
     * the monitor renew on its next tick.
     */
    private var latestScheduledTime: ZonedDateTime? = null
    private var scheduledPowerOnTime: LocalTime? = null
    private var scheduledPowerOffTime: LocalTime? = null

    private var scheduleJob: Job? = null
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope. The scope is cancelled
     * only in cleanup, and after that nothing launched on it runs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val deviceLoggingManager = DeviceLoggingManager.getInstance(context)

    private var isDeviceOn = true // Default to device on

    // Callbacks for when device should turn on/off
    var onDeviceShouldTurnOn: (() -> Unit)? = null
    var onDeviceShouldTurnOff: (() -> Unit)? = null

    /**
     * Runs under the instance lock shared with clearDeviceSchedule, checkAndRescheduleIfNeeded and
     * cleanup. The steps go in this order: validate, assign, save, log, remove old entries, then
     * register new ones.
     */
    @Synchronized
    fun setDeviceSchedule(scheduleData: DeviceScheduleData) {
        Log.d(TAG, "Setting device schedule: ${scheduleData.daytimes.size} daytimes")
        // The times are parsed first, so a malformed one throws before the old schedule is removed
        // or the new one saved.
        scheduleData.daytimes.firstOrNull()?.times?.firstOrNull()?.let {
            // LocalTime.parse needs ISO form: "08:30" parses, but "8:30" throws
            // DateTimeParseException, which reaches the caller.
            LocalTime.parse(it.from)
            LocalTime.parse(it.to)
        }
        // This must be assigned before schedulePowerEvents, which reads the schedule from this
        // field and not from the argument.
        currentSchedule = scheduleData

        // Persist so it can be restored on next launch
        scheduleStore.save(scheduleData)

        // The logging coroutine uses its own scope, so cancelling the manager's scope in cleanup
        // does not stop it.
        CoroutineScope(Dispatchers.IO).launch {
            deviceLoggingManager.logEvent(
                serialNumber = getSerialNumber(),
                eventType = "DEVICE_SCHEDULE_SET",
                eventCategory = "SCHEDULE",
                eventDescription = "Device schedule set - Daytimes: ${scheduleData.daytimes.size}",
                severityLevel = "INFO"
            )
        }

        // Clear any existing schedules first
        clearExistingSchedules()

        // Schedule power on/off events based on daytimes
        schedulePowerEvents()
    }

    /**
     * Restore the last saved device schedule from disk and apply it.
     */
    fun restoreSavedSchedule() {
        // get returns null both when nothing is stored and when the stored JSON fails to parse.
        val savedSchedule = scheduleStore.get()
        if (savedSchedule != null) {
            // setDeviceSchedule saves the same schedule again, so the stored copy is rewritten on
            // each restore.
            Log.d(TAG, "Restoring saved device schedule on launch: ${savedSchedule.daytimes.size} daytimes")
            // A saved schedule that does not parse (saved before the times were checked first) is
            // left unapplied, so the start goes on.
            runCatching { setDeviceSchedule(savedSchedule) }
                .onFailure { Log.e(TAG, "Failed to restore saved device schedule", it) }
        } else {
            Log.d(TAG, "No saved device schedule to restore")
        }
    }

    @Synchronized
    fun clearDeviceSchedule() {
        Log.d(TAG, "Clearing device schedule")
        currentSchedule = null

        // Remove from disk as well
        scheduleStore.clear()

        // Logging runs on a separate unscoped coroutine, as it does in setDeviceSchedule.
        CoroutineScope(Dispatchers.IO).launch {
            deviceLoggingManager.logEvent(
                serialNumber = getSerialNumber(),
                eventType = "DEVICE_SCHEDULE_CLEARED",
                eventCategory = "SCHEDULE",
                eventDescription = "Device schedule cleared",
                severityLevel = "INFO"
            )
        }

        // Remove existing schedules
        clearExistingSchedules()
    }

    /**
     * Monitoring keeps running after this. Once currentSchedule is null,
     * checkAndRescheduleIfNeeded returns at once.
     */
    private fun clearExistingSchedules() {
        // Remove all existing schedule IDs
        currentScheduleIds.forEach { scheduleId ->
            try {
                val result = Schedule.remove(context, scheduleId)
                Log.d(TAG, "Removed schedule ID $scheduleId: $result")
            } catch (e: Exception) {
                Log.e(TAG, "Error removing schedule ID $scheduleId", e)
            }
        }
        currentScheduleIds.clear()
        latestScheduledTime = null
    }

    /**
     * This keeps the maximum. Example: after ON Fri 08:00 then OFF Thu 18:00, the value stays Fri
     * 08:00.
     */
    private fun updateLatestScheduledTime(scheduledTime: ZonedDateTime) {
        if (latestScheduledTime == null || scheduledTime.isAfter(latestScheduledTime!!)) {
            latestScheduledTime = scheduledTime
        }
    }

    /**
     * Only the first time range of the first daytime is used, and all other daytimes and ranges
     * are ignored. If either is missing, the method returns before monitoring is restarted.
     */
    private fun schedulePowerEvents() {
        val schedule = currentSchedule ?: return

        // Extract power on/off times from the first daytime configuration
        val firstDaytime = schedule.daytimes.firstOrNull() ?: run {
            Log.d(TAG, "No day/time configuration found in schedule")
            return
        }

        val firstTimeRange = firstDaytime.times.firstOrNull() ?: run {
            Log.d(TAG, "No time range found in schedule")
            return
        }

        // Parse power on/off times
        scheduledPowerOnTime = LocalTime.parse(firstTimeRange.from)
        scheduledPowerOffTime = LocalTime.parse(firstTimeRange.to)

        Log.d(TAG, "Scheduling power events - ON: $scheduledPowerOnTime, OFF: $scheduledPowerOffTime")
        Log.d(TAG, "Schedule applies to days: ${firstDaytime.days}")

        // Schedule for the next 7 days based on the specified days
        schedulePowerEventsForWeek()

        // Start monitoring for renewal
        startScheduleMonitoring()
    }

    /**
     * The window is seven calendar days starting today, in the system default zone. An event
     * earlier than now is left out.
     */
    private fun schedulePowerEventsForWeek() {
        val schedule = currentSchedule ?: return
        val powerOnTime = scheduledPowerOnTime ?: return
        val powerOffTime = scheduledPowerOffTime ?: return

        val today = ZonedDateTime.now()

        // Get the scheduled days from the daytime configuration
        val firstDaytime = schedule.daytimes.firstOrNull() ?: return
        // Null days register nothing, and latestScheduledTime stays null.
        val scheduledDays = firstDaytime.days ?: return

        Log.d(TAG, "Scheduling for days: $scheduledDays")

        // Schedule for the next 7 days, but only for specified days
        for (i in 0..6) {
            val targetDate = today.toLocalDate().plusDays(i.toLong())
            // Example: if today is Friday (5), i = 0..6 gives 5, 6, 0, 1, 2, 3, 4. Sunday's value
            // 7 becomes 0 through % 7.
            val dayOfWeek = targetDate.dayOfWeek.value

            // Convert Java day of week (Monday=1, Sunday=7) to our day numbering (Sunday=0, Saturday=6)
            val adjustedDayOfWeek = dayOfWeek % 7 // Sunday=0, Monday=1, etc.

            if (scheduledDays.contains(adjustedDayOfWeek)) {
                // Each local time is resolved in the zone taken from now. The ON and OFF times are
                // not compared, so an OFF earlier than ON is still registered.
                val powerOnDateTime = targetDate.atTime(powerOnTime).atZone(today.zone)
                val powerOffDateTime = targetDate.atTime(powerOffTime).atZone(today.zone)

                // Only schedule if the time is in the future
                if (powerOnDateTime.isAfter(today)) {
                    // Example: at 10:00 with 08:00–18:00, today gets only OFF 18:00, and later
                    // matching days get both.
                    schedulePowerOnAt(powerOnDateTime)
                }
                if (powerOffDateTime.isAfter(today)) {
                    schedulePowerOffAt(powerOffDateTime)
                }
            } else {
                Log.d(TAG, "Skipping day $adjustedDayOfWeek (${targetDate.dayOfWeek}) - not in scheduled days")
            }
        }
    }

    private fun schedulePowerOnAt(targetTime: ZonedDateTime) {
        try {
            // If the type is unsupported, no ID is recorded and latestScheduledTime is left
            // unchanged. When neither type is supported, every tick renews.
            if (Schedule.isSupported(context, ScheduleType.POWER_ON)) {
                val scheduleId = Schedule.add(
                    context,
                    ScheduleType.POWER_ON,
                    "Device Power On",
                    targetTime
                )
                // The ID is recorded only after add returns. If add throws, nothing is tracked for
                // that time.
                currentScheduleIds.add(scheduleId)
                updateLatestScheduledTime(targetTime)
                Log.d(TAG, "Scheduled POWER_ON for $targetTime with ID $scheduleId")
            } else {
                Log.w(TAG, "POWER_ON is not supported on this device")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling power on at $targetTime", e)
        }
    }

    private fun schedulePowerOffAt(targetTime: ZonedDateTime) {
        try {
            if (Schedule.isSupported(context, ScheduleType.POWER_OFF)) {
                val scheduleId = Schedule.add(
                    context,
                    ScheduleType.POWER_OFF,
                    "Device Power Off",
                    targetTime
                )
                currentScheduleIds.add(scheduleId)
                updateLatestScheduledTime(targetTime)
                Log.d(TAG, "Scheduled POWER_OFF for $targetTime with ID $scheduleId")
            } else {
                Log.w(TAG, "POWER_OFF is not supported on this device")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scheduling power off at $targetTime", e)
        }
    }

    /**
     * Any earlier loop is cancelled first, so at most one loop is left. The first check comes one
     * full interval after start.
     */
    private fun startScheduleMonitoring() {
        stopScheduleMonitoring() // Stop any existing job

        scheduleJob = scope.launch {
            while (isActive) {
                try {
                    // The delay throws CancellationException once the job is cancelled, and that
                    // ends the loop through the break below.
                    delay(CHECK_INTERVAL)
                    checkAndRescheduleIfNeeded()
                } catch (e: CancellationException) {
                    Log.d(TAG, "Schedule monitoring cancelled")
                    break
                } catch (e: Exception) {
                    // Other exceptions do not end the loop; it waits five seconds and then starts
                    // the next interval.
                    Log.e(TAG, "Error in device schedule monitoring", e)
                    // Continue monitoring even if there's an error
                    delay(5000) // Wait 5 seconds before retrying
                }
            }
        }

        Log.d(TAG, "Started device schedule monitoring")
    }

    private fun stopScheduleMonitoring() {
        scheduleJob?.cancel()
        scheduleJob = null
        Log.d(TAG, "Stopped device schedule monitoring")
    }

    /**
     * Runs on an IO thread under the same lock as setDeviceSchedule. On renewal it calls
     * startScheduleMonitoring from inside the loop, which cancels the running job. That job ends
     * at its next delay, and a new loop takes its place.
     */
    @Synchronized
    private fun checkAndRescheduleIfNeeded() {
        currentSchedule ?: return

        val now = ZonedDateTime.now()
        val latestScheduled = latestScheduledTime
        // Example: Mon–Fri 08:00–18:00 set Monday 09:00 gives latest Fri 18:00. Renewal then
        // happens at the first tick after Wed 18:00, when now plus two days passes it.
        val renewThreshold = now.plusDays(RENEW_THRESHOLD_DAYS)

        // Check if we need to renew the schedule
        val shouldRenew = latestScheduled == null || latestScheduled.isBefore(renewThreshold)

        if (shouldRenew) {
            Log.d(TAG, "Renewing device schedule - latest scheduled event: $latestScheduled")

            // Clear existing schedules
            clearExistingSchedules()

            // Re-schedule power events for the next week
            schedulePowerEvents()
        }
    }

    /**
     * This reads state without taking the lock.
     */
    fun getCurrentScheduleStatus(): String {
        return if (currentSchedule != null) {
            val scheduleIdsStr = currentScheduleIds.joinToString { it.toString() }
            "Schedule active: ON=$scheduledPowerOnTime, OFF=$scheduledPowerOffTime, Scheduled IDs: $scheduleIdsStr"
        } else {
            "No active schedule"
        }
    }

    /**
     * Falls back to an empty string when the key is absent or reading it throws.
     */
    private fun getSerialNumber(): String {
        return try {
            val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
            prefs.getString("serial_no", "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The stored schedule is left in place for restoreSavedSchedule. The cached singleton keeps
     * its cancelled scope, so monitoring started later on this instance does not run.
     */
    @Synchronized
    fun cleanup() {
        stopScheduleMonitoring()
        clearExistingSchedules()
        scope.cancel()
        onDeviceShouldTurnOn = null
        onDeviceShouldTurnOff = null
    }
}
