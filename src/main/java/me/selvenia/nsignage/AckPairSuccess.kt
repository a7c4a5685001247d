/*
 * Acknowledges a pairing command when it has an id, then runs the pairing success handling on the
 * main dispatcher.
 */
package me.selvenia.nsignage

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ack pairing success command and handle device pairing success.
 */
suspend fun NSignageApplication.ackPairSuccess(
    scope: CoroutineScope,
    commandId: String?,
    deviceId: String,
    deviceName: String
) {
    if (!commandId.isNullOrBlank()) {
        deviceRepository.sendDeviceCommandAck(commandId)
            .onFailure { error ->
                Log.e("NSignageApplication", "Pairing success ack failed for command_id=$commandId", error)
            }
    }

    // A failed or skipped ack is only logged, so this launch still runs, and the function returns
    // without waiting for it.
    scope.launch(Dispatchers.Main) {
        handleDevicePairSuccess(deviceId, deviceName)
    }
}
