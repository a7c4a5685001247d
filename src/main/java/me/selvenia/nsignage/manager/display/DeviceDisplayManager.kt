package me.selvenia.nsignage.manager.display

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Log

import me.selvenia.nsignage.view.SecondaryDisplayPresentation

class DeviceDisplayManager private constructor(private val context: Context) {

    private var secondaryPresentation: SecondaryDisplayPresentation? = null
    private var displayType: String = "mirror"

    fun setupMirrorMode() {
        Log.d(TAG, "Setting up mirror mode")
        displayType = "mirror"
        
        // Clean up any existing secondary presentation
        secondaryPresentation?.let {
            Log.d(TAG, "Dismissing existing secondary presentation for mirror mode")
            it.dismiss()
            secondaryPresentation = null
            Log.d(TAG, "Secondary presentation dismissed for mirror mode")
        } ?: run {
            Log.d(TAG, "No secondary presentation to dismiss")
        }
    }

    fun setupSeparateMode() {
        displayType = "separate"
        
        // Only setup secondary display if device actually supports it
        val deviceType = getDeviceTypeFromSystem()
        
        // On single devices displayType still becomes "separate", but no presentation is created.
        if (deviceType == "dual") {
            setupSecondaryDisplay()
        }
        // If single device, just set displayType to "separate" but don't setup secondary display
    }

    /**
     * Shows the presentation on the secondary display (dual devices only).
     */
    fun setupSecondaryDisplay() {
        // Don't setup if already exists
        if (secondaryPresentation != null) {
            // Repeated calls keep the existing presentation instead of showing a second one over
            // it.
            return
        }

        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = displayManager.displays
        
        if (displays.size > 1) {
            // The second entry of the display list is taken as the secondary display.
            val secondaryDisplay = displays[1]
            secondaryPresentation = SecondaryDisplayPresentation(context, secondaryDisplay)
            secondaryPresentation?.show()
            Log.d(TAG, "Secondary presentation shown")
        } else {
            Log.w(TAG, "No secondary display available")
        }
    }

    fun cleanup() {
        Log.d(TAG, "Cleaning up display manager")
        secondaryPresentation?.let {
            Log.d(TAG, "Dismissing secondary presentation")
            it.dismiss()
            Log.d(TAG, "Dismiss call completed")
            secondaryPresentation = null
            Log.d(TAG, "Secondary presentation reference cleared")
        } ?: run {
            Log.d(TAG, "No secondary presentation to dismiss")
        }
        // Reset display type to default mirror mode
        displayType = "mirror"
        Log.d(TAG, "Display manager cleaned up - reset to mirror mode")
    }
    
    /**
     * Detects whether the device is single or dual display from system information.
     */
    private fun getDeviceTypeFromSystem(): String {
        // 1. Read the firmware display count property
        val bspDisplays = try {
            val process = Runtime.getRuntime().exec("getprop ro.product.displays")
            try {
                process.inputStream.bufferedReader().use { it.readLine() ?: "" }
            } finally {
                // Ends the process and closes its streams, so no descriptors are left per call.
                process.destroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        
        // Only an exact "2" after trimming counts. Empty output from a failed exec or an unset
        // property counts as not dual.
        val bspSaysDual = bspDisplays.trim() == "2"
        
        // 2. Count the displays actually present
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val displays = displayManager.displays
        val hardwareSaysDual = displays.size >= 2
        
        Log.d(TAG, "Device type detection - Firmware: '$bspDisplays' (dual: $bspSaysDual), Hardware: ${displays.size} displays (dual: $hardwareSaysDual)")
        
        // 3. Dual if either source reports dual
        return if (bspSaysDual || hardwareSaysDual) "dual" else "single"
    }
    
    companion object {
        private const val TAG = "DisplayManager"
        
        @Volatile
        private var instance: DeviceDisplayManager? = null
        
        fun getInstance(context: Context): DeviceDisplayManager {
            return instance ?: synchronized(this) {
                // Keeps the application context so the singleton never holds an Activity.
                instance ?: DeviceDisplayManager(context.applicationContext).also { instance = it }
            }
        }
        
        /**
         * Drops the instance after cleanup, so the next getInstance builds a fresh manager.
         */
        fun cleanup() {
            instance?.cleanup()
            instance = null
        }
    }
}
