/*
 * Carries out remote display and power commands. Each public command calls the display library's
 * Schedule or Power API with the Context it is given. It then records an INFO event through
 * DeviceLoggingManager, tagged with a serial number read from shared preferences. If a step
 * throws, the exception is caught and an *_ERROR event is logged in its place, carrying the
 * exception message. The class is a process-wide singleton bound to the application context. While
 * it is being built, it classifies the device as "dual" or "single" from a system property and the
 * number of displays.
 */
package me.selvenia.nsignage.manager.rms

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Log
import com.obvetia.display.manager.Power
import com.obvetia.display.manager.Schedule
import com.obvetia.display.system.ScheduleType
import java.io.BufferedReader
import java.io.InputStreamReader
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.selvenia.nsignage.manager.logging.DeviceLoggingManager

/**
 * Display Control Manager
 *
 * Controls displays using the Schedule approach:
 * - Both single/dual screen: OFF/ON via Schedule (ScheduleType.DEFAULT_DISPLAY_OFF/ON, SECONDARY_DISPLAY_OFF/ON)
 */
class DisplayControlManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "DisplayControlManager"

        /**
         * Volatile makes an instance published by one thread visible to every other thread that
         * reads INSTANCE without taking the lock.
         */
        @Volatile
        private var INSTANCE: DisplayControlManager? = null

        fun getInstance(context: Context): DisplayControlManager {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two racing callers from both
                // building an instance. Storing applicationContext keeps the singleton from
                // holding a short-lived context passed in by a caller.
                INSTANCE ?: DisplayControlManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val deviceLoggingManager = DeviceLoggingManager.getInstance(context)

    /**
     * This is assigned in init while the constructor runs, so the first getInstance call pays for
     * starting a getprop process and querying DisplayManager.
     */
    private lateinit var deviceType: String

    init {
        deviceType = getDeviceTypeFromSystem()
    }

    /**
     * Turn display OFF (both single and dual use Schedule approach)
     */
    fun turnDisplayOff(context: Context) {
        // Both the default and the secondary display are scheduled whatever deviceType holds. The
        // delay is 0 with ChronoUnit.MINUTES.
        try {
            Log.d(TAG, "Processing device display off request")

            // Schedule OFF now for both the default and the secondary display
            Schedule.add(context, ScheduleType.DEFAULT_DISPLAY_OFF, "OFF Now", 0, ChronoUnit.MINUTES)
            // If the first Schedule.add throws, this call is skipped and only DISPLAY_OFF_ERROR is
            // logged.
            Schedule.add(context, ScheduleType.SECONDARY_DISPLAY_OFF, "OFF Now", 0, ChronoUnit.MINUTES)

            // Log display OFF event
            CoroutineScope(Dispatchers.IO).launch {
                // Each log write runs in a fresh CoroutineScope on Dispatchers.IO that is not kept
                // anywhere, so the command returns without waiting and the write cannot be
                // cancelled by the caller. getSerialNumber runs inside the coroutine, off the
                // calling thread.
                deviceLoggingManager.logEvent(
                    serialNumber = getSerialNumber(),
                    eventType = "DISPLAY_OFF",
                    eventCategory = "DISPLAY",
                    eventDescription = "Display turned off via RMS command",
                    severityLevel = "INFO"
                )
            }

        } catch (e: Exception) {
            // When e.message is null, the string template writes the text "null" into the
            // description.
            Log.e(TAG, "Error executing display OFF", e)

            // Log error
            CoroutineScope(Dispatchers.IO).launch {
                deviceLoggingManager.logEvent(
                    serialNumber = getSerialNumber(),
                    eventType = "DISPLAY_OFF_ERROR",
                    eventCategory = "DISPLAY",
                    eventDescription = "Failed to turn off display - Error: ${e.message}",
                    severityLevel = "ERROR"
                )
            }
        }
    }

    /**
     * Turn display ON (both single and dual use Schedule approach), then reboot
     */
    fun turnDisplayOn(context: Context) {
        try {
            // Schedule ON now for both the default and the secondary display
            Schedule.add(context, ScheduleType.DEFAULT_DISPLAY_ON, "Display ON", 0, ChronoUnit.MINUTES)
            Schedule.add(context, ScheduleType.SECONDARY_DISPLAY_ON, "Display ON", 0, ChronoUnit.MINUTES)
            // Power.reboot is requested only after both ON entries are added. The INFO event is
            // launched only if the reboot call returns without throwing.
            Power.reboot(context)

            // Log display ON event
            CoroutineScope(Dispatchers.IO).launch {
                deviceLoggingManager.logEvent(
                    serialNumber = getSerialNumber(),
                    eventType = "DISPLAY_ON",
                    eventCategory = "DISPLAY",
                    eventDescription = "Display turned on and device rebooted via RMS command",
                    severityLevel = "INFO"
                )
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error executing display ON", e)

            // Log error
            CoroutineScope(Dispatchers.IO).launch {
                deviceLoggingManager.logEvent(
                    serialNumber = getSerialNumber(),
                    eventType = "DISPLAY_ON_ERROR",
                    eventCategory = "DISPLAY",
                    eventDescription = "Failed to turn on display - Error: ${e.message}",
                    severityLevel = "ERROR"
                )
            }
        }
    }

    /**
     * Device reboot
     */
    fun rebootDevice(context: Context) {
        try {
            Log.d(TAG, "Processing device reboot request")
            Power.reboot(context)

            // Log reboot event
            CoroutineScope(Dispatchers.IO).launch {
                deviceLoggingManager.logEvent(
                    serialNumber = getSerialNumber(),
                    eventType = "DEVICE_REBOOT",
                    eventCategory = "SYSTEM",
                    eventDescription = "Device reboot initiated via RMS command",
                    severityLevel = "INFO"
                )
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to reboot", e)

            // Log error
            CoroutineScope(Dispatchers.IO).launch {
                deviceLoggingManager.logEvent(
                    serialNumber = getSerialNumber(),
                    eventType = "DEVICE_REBOOT_ERROR",
                    eventCategory = "SYSTEM",
                    eventDescription = "Failed to reboot device - Error: ${e.message}",
                    severityLevel = "ERROR"
                )
            }
        }
    }

    /**
     * Get serial number from the device shared preferences
     */
    private fun getSerialNumber(): String {
        // Returns "" when the key is absent or reading the preferences throws, so events can carry
        // an empty serial number.
        return try {
            val sharedPrefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
            sharedPrefs.getString("serial_no", "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Detect device type from the system property and the hardware display count
     */
    private fun getDeviceTypeFromSystem(): String {
        // Method 1: Check display count from getprop ro.product.displays
        val firmwareDisplays =
            try {
                // Only the first output line is read, and the process is not waited on. Any
                // failure to run or read it yields "", which counts as not dual.
                val process = Runtime.getRuntime().exec("getprop ro.product.displays")
                BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8)).use { reader ->
                    reader.readLine() ?: ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }

        // For example, output "2" or " 2 " becomes dual, while "1", "" or "02" do not.
        val isDualScreenFirmware = firmwareDisplays.trim() == "2"

        // Method 2: Check hardware display count
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = displayManager.displays
        // Any count of two or more displays counts, so one built-in panel plus one attached
        // display gives size 2 and dual.
        val isDualScreenHardware = displays.size >= 2

        // Either source alone is enough for "dual". Property "1" with 2 displays gives dual, while
        // "" with 1 display gives single.
        Log.d(TAG, "Device type detection - " +
              "Firmware: '$firmwareDisplays' (dual: $isDualScreenFirmware), " +
              "Hardware: ${displays.size} displays (dual: $isDualScreenHardware)")

        // Dual if either the firmware setting or the hardware reports two displays
        return if (isDualScreenFirmware || isDualScreenHardware) {
            "dual"
        } else {
            "single"
        }
    }
}
