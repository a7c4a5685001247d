/*
 * Handles a server reboot command. It acknowledges the command, hands it to
 * savePendingRebootCommandCallback, and wipes pairing data from preferences and the offline cache.
 * It then asks the display manager to reboot.
 */
package me.selvenia.nsignage

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.selvenia.nsignage.manager.content.OfflineCacheManager
import me.selvenia.nsignage.model.data.RebootCommandRequest

private const val TAG = "NSignageApplication"

/**
 * Handle reboot command from server
 */
internal suspend fun NSignageApplication.handleRebootCommand(command: RebootCommandRequest) {
    // A null or blank id skips the ack. An ack failure is only logged, so the remaining steps
    // still run.
    command.commandId
        ?.takeIf { it.isNotBlank() }
        ?.let { commandId ->
            deviceRepository.sendDeviceCommandAck(commandId).onFailure { error ->
                Log.e(TAG, "Failed to send command ack for reboot command_id=$commandId", error)
            }
        }

    savePendingRebootCommandCallback(command)

    // The pairing keys are removed in one edit, which is applied when the block ends.
    getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        .edit {
            remove("device_id")
                .remove("device_name")
                .remove("pair_code")
                .remove("serial_no")
                .remove("status")
                .remove("display_type")
                .remove("device_type")
        }
    Log.d(TAG, "Cleared device pairing info before reboot")

    OfflineCacheManager.getInstance(this).clearDeviceDataFromCache()

    // This runs in a new Main-dispatcher scope, so the function returns without waiting. A null
    // displayControlManager means no reboot call is made.
    CoroutineScope(Dispatchers.Main).launch {
        displayControlManager?.rebootDevice(this@handleRebootCommand)
    }
}
