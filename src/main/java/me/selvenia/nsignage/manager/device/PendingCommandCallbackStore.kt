/*
 * Keeps at most one pending reboot command callback in a private SharedPreferences file, so it
 * outlives the process, and lets callers read it back or clear it. Each method uses the same six
 * fixed keys, so a new save overwrites the previous record. Saving and clearing both use commit,
 * which blocks until the write finishes. A read returns a record only if the uuid, the command id
 * and a positive receive time are all present.
 */
package me.selvenia.nsignage.manager.device

import android.content.Context
import android.content.SharedPreferences

import me.selvenia.nsignage.model.data.PendingRebootCommandCallback

class PendingCommandCallbackStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun savePendingRebootCallback(callback: PendingRebootCommandCallback): Boolean {
        // commit (rather than apply) writes synchronously and returns false if the write fails,
        // and that result is passed back to the caller.
        return prefs.edit()
            .putString(KEY_CALLBACK_UUID, callback.callbackUuid)
            .putString(KEY_COMMAND_ID, callback.commandId)
            .putString(KEY_CORRELATION_ID, callback.correlationId)
            .putLong(KEY_RECEIVED_AT_MS, callback.receivedAtMs)
            .putString(KEY_SERIAL_NO, callback.serialNo)
            .putInt(KEY_DEVICE_ID, callback.deviceId ?: 0)
            .commit()
    }

    fun getPendingRebootCallback(): PendingRebootCommandCallback? {
        val callbackUuid = prefs.getString(KEY_CALLBACK_UUID, null) ?: return null
        val commandId = prefs.getString(KEY_COMMAND_ID, null) ?: return null
        val receivedAtMs = prefs.getLong(KEY_RECEIVED_AT_MS, 0L)
        // A missing timestamp reads as the 0 default, so the whole record is treated as absent.
        if (receivedAtMs <= 0L) return null

        val deviceIdValue = prefs.getInt(KEY_DEVICE_ID, 0)
        return PendingRebootCommandCallback(
            callbackUuid = callbackUuid,
            commandId = commandId,
            correlationId = prefs.getString(KEY_CORRELATION_ID, null),
            receivedAtMs = receivedAtMs,
            serialNo = prefs.getString(KEY_SERIAL_NO, null),
            deviceId = deviceIdValue.takeIf { it > 0 }
        )
    }

    fun clearPendingRebootCallback() {
        prefs.edit()
            .remove(KEY_CALLBACK_UUID)
            .remove(KEY_COMMAND_ID)
            .remove(KEY_CORRELATION_ID)
            .remove(KEY_RECEIVED_AT_MS)
            .remove(KEY_SERIAL_NO)
            .remove(KEY_DEVICE_ID)
            .commit()
    }

    companion object {
        private const val PREFS_NAME = "command_callback_prefs"
        private const val KEY_CALLBACK_UUID = "reboot_callback_uuid"
        private const val KEY_COMMAND_ID = "reboot_command_id"
        private const val KEY_CORRELATION_ID = "reboot_correlation_id"
        private const val KEY_RECEIVED_AT_MS = "reboot_received_at_ms"
        private const val KEY_SERIAL_NO = "reboot_serial_no"
        private const val KEY_DEVICE_ID = "reboot_device_id"
    }
}
