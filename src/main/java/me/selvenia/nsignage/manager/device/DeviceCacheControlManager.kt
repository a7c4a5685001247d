/*
 * Handles three cache-control commands: a selective cache clear, an app data wipe followed by a
 * relaunch, and a cache listing. Each runs on the IO dispatcher and reports to the server through
 * DeviceRepository, and the successful paths also record a DeviceLoggingManager event. The two
 * clear commands share sendClearCallback, which measures latency from the command's receivedAtMs,
 * while the listing sends its own payload. The serial number comes from the Obvetia Device API
 * first and falls back to "device_prefs", which also holds the device id. One instance per process
 * is built from the application context.
 */
package me.selvenia.nsignage.manager.device

import android.content.Context
import android.content.Intent
import android.util.Log

import com.obvetia.display.manager.Application as ObvetiaApplication
import com.obvetia.display.manager.Device

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import me.selvenia.nsignage.manager.content.FileManager
import me.selvenia.nsignage.manager.logging.DeviceLoggingManager
import me.selvenia.nsignage.model.data.CacheControlCommandRequest
import me.selvenia.nsignage.model.data.DeviceCacheListCallbackRequest
import me.selvenia.nsignage.model.data.DeviceCommandCallbackPayload
import me.selvenia.nsignage.model.data.DeviceCommandCallbackRequest
import me.selvenia.nsignage.model.repository.DeviceRepository
import me.selvenia.nsignage.view.InitialLoadingActivity

/**
 * 캐시 제어 명령을 처리하고 결과를 서버로 보고합니다.
 */
class DeviceCacheControlManager private constructor(private val context: Context) {

    private val repository = DeviceRepository()
    private val fileManager = FileManager.getInstance(context)
    private val deviceLoggingManager = DeviceLoggingManager.getInstance(context)

    suspend fun handleClearCache(command: CacheControlCommandRequest): Unit = withContext(Dispatchers.IO) {
        // This runs outside the try, so a failure while collecting names propagates to the caller
        // and no failure callback is sent.
        val protectedFileNames = fileManager.collectProtectedFileNames()
        val result = try {
            fileManager.clearCacheSelectively(protectedFileNames)
        } catch (e: Exception) {
            Log.e(TAG, "clear_cache failed command_id=${command.commandId}", e)
            sendClearCallback(
                command = command,
                actionType = "clear_cache",
                success = false,
                resultCode = "IO_ERROR",
                resultMessage = e.message ?: "Cache clear failed"
            )
            return@withContext
        }
        // Converts bytes to binary gigabytes, for example 1610612736 / 1073741824 = 1.5, which is
        // formatted as "1.50 GB"; Locale.US keeps the decimal separator a period.
        val freedGigabytes = result.freedBytes / (1024.0 * 1024.0 * 1024.0)
        val message = "Cache cleared (${String.format(Locale.US, "%.2f", freedGigabytes)} GB freed)"
        sendClearCallback(
            command = command,
            actionType = "clear_cache",
            success = true,
            resultCode = "OK",
            resultMessage = message,
            freedBytes = result.freedBytes,
            freedCount = result.freedCount
        )
        // The event is logged only on success, because the failure branch returns before reaching
        // this point.
        deviceLoggingManager.logEvent(
            serialNumber = resolveSerialNo(),
            eventCategory = "CACHE_CLEAR",
            eventType = "DEVICE_CONTROL",
            eventDescription = "$message count=${result.freedCount}",
            severityLevel = "INFO"
        )
    }

    suspend fun handleClearData(command: CacheControlCommandRequest): Unit = withContext(Dispatchers.IO) {
        // Success is reported before the wipe is attempted, and the result of this call decides
        // whether the wipe happens at all.
        val callbackSent = sendClearCallback(
            command = command,
            actionType = "clear_data",
            success = true,
            resultCode = "OK",
            resultMessage = "Clear data completed; relaunching app"
        )
        // If the server did not accept the callback, the data is left untouched.
        if (!callbackSent) {
            Log.w(TAG, "clear_data callback failed; aborting wipe command_id=${command.commandId}")
            return@withContext
        }
        // Waits 2.5 seconds between the reported success and the wipe.
        delay(CLEAR_DATA_DELAY_MS)
        try {
            // error() throws IllegalStateException, which the catch below reports as IO_ERROR.
            if (!ObvetiaApplication.isSupported(context)) {
                error("Obvetia Application.clearData not supported")
            }
            wipeAppDataThenRelaunch(command.commandId)
            deviceLoggingManager.logEvent(
                serialNumber = resolveSerialNo(),
                eventCategory = "CLEAR_DATA_RELAUNCH",
                eventType = "DEVICE_CONTROL",
                eventDescription = "Clear data completed; app relaunch scheduled",
                severityLevel = "INFO"
            )
        } catch (e: Exception) {
            Log.e(TAG, "clear_data failed command_id=${command.commandId}", e)
            // This second callback carries the same command id with FAILED status and follows the
            // SUCCESS callback already sent; SecurityException is the only case mapped to its own
            // result code.
            sendClearCallback(
                command = command,
                actionType = "clear_data",
                success = false,
                resultCode = if (e is SecurityException) "SECURITY_EXCEPTION" else "IO_ERROR",
                resultMessage = e.message ?: "Clear data failed"
            )
        }
    }

    suspend fun handleCacheList(command: CacheControlCommandRequest): Unit = withContext(Dispatchers.IO) {
        // A null dashboard id becomes empty and is rejected; in that case, and when the serial is
        // missing, no callback is sent.
        val dashboardId = command.dashboardId.orEmpty()
        if (dashboardId.isBlank()) {
            Log.w(TAG, "cache_list missing dashboard_id command_id=${command.commandId}")
            return@withContext
        }
        val serialNo = resolveSerialNo()
        if (serialNo.isBlank()) {
            Log.w(TAG, "cache_list missing serial_no command_id=${command.commandId}")
            return@withContext
        }
        // The scan is capped at MAX_CACHE_LIST_ENTRIES (500) entries.
        val scanResult = fileManager.scanCacheEntries(MAX_CACHE_LIST_ENTRIES)
        val payload = DeviceCacheListCallbackRequest(
            command_id = command.commandId,
            serial_no = serialNo,
            device_id = readDeviceId(),
            dashboard_id = dashboardId,
            callback_uuid = UUID.randomUUID().toString(),
            occurred_at_device = formatIsoTimestamp(System.currentTimeMillis()),
            total_count = scanResult.totalCount,
            total_bytes = scanResult.totalBytes,
            entries = scanResult.entries
        )
        val result = repository.sendDeviceCacheListCallback(payload)
        // A failed send is only logged, with no retry, and the event below is still recorded with
        // WARN severity.
        if (result.isFailure) {
            Log.e(TAG, "cache_list callback failed command_id=${command.commandId}", result.exceptionOrNull())
        }
        deviceLoggingManager.logEvent(
            serialNumber = serialNo,
            eventCategory = "CACHE_LIST",
            eventType = "DEVICE_CONTROL",
            eventDescription = "Cache list sent count=${scanResult.totalCount} bytes=${scanResult.totalBytes}",
            severityLevel = if (result.isSuccess) "INFO" else "WARN"
        )
    }

    private suspend fun sendClearCallback(
        command: CacheControlCommandRequest,
        actionType: String,
        success: Boolean,
        resultCode: String,
        resultMessage: String,
        freedBytes: Long? = null,
        freedCount: Int? = null
    ): Boolean {
        val executedAt = System.currentTimeMillis()
        // Negative gaps are clamped to zero: a command received at 10000 and executed at 9500
        // would give -500, so the latency is reported as 0.
        val executionMs = (executedAt - command.receivedAtMs).coerceAtLeast(0L)
        val callback = DeviceCommandCallbackRequest(
            callback_uuid = UUID.randomUUID().toString(),
            command_id = command.commandId,
            serial_no = resolveSerialNo().ifBlank { command.serialNo },
            device_id = command.deviceId ?: readDeviceId(),
            correlation_id = command.correlationId,
            result_status = if (success) "SUCCESS" else "FAILED",
            result_code = resultCode,
            result_message = resultMessage,
            occurred_at_device = formatIsoTimestamp(executedAt),
            payload = DeviceCommandCallbackPayload(
                action_type = actionType,
                latency_ms = executionMs,
                freed_bytes = freedBytes,
                freed_count = freedCount
            )
        )
        // Returns only whether the repository call succeeded; handleClearData uses it to gate the
        // wipe.
        return repository.sendDeviceCommandCallback(callback).isSuccess
    }

    private fun resolveSerialNo(): String {
        // The value is trimmed, so a null or whitespace-only serial counts as missing.
        val obvetiaSerial = Device.getSerialNumber(context)?.trim().orEmpty()
        if (obvetiaSerial.isNotEmpty()) {
            return obvetiaSerial
        }
        val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        return prefs.getString("serial_no", "")?.trim().orEmpty()
    }

    private fun readDeviceId(): Int? {
        val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        // The default 0 and any non-positive stored value are both reported as no device id.
        val id = prefs.getInt("device_id", 0)
        return if (id <= 0) null else id
    }

    private fun wipeAppDataThenRelaunch(commandId: String) {
        // The relaunch is armed first, so both delayed attempts are already running when clearData
        // is called.
        scheduleRelaunchAfterClearData()
        Log.d(TAG, "clear_data: calling ObvetiaApplication.clearData command_id=$commandId")
        ObvetiaApplication.clearData(context, context.packageName)
    }

    private fun scheduleRelaunchAfterClearData() {
        // This is the package/class form that am start -n expects.
        val componentName = "${context.packageName}/${InitialLoadingActivity::class.java.name}"
        // The flags are combined into one int and passed to am -f as a decimal: 0x10000000 |
        // 0x8000 | 0x4000 = 268484608.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        try {
            // Starts a separate shell process that sleeps 3 seconds and then starts the activity;
            // if exec throws, this is only logged and the thread attempt below still runs.
            Runtime.getRuntime().exec(
                arrayOf(
                    "sh",
                    "-c",
                    "sleep $RELAUNCH_SHELL_DELAY_SEC && am start -n $componentName -f $flags"
                )
            )
        } catch (e: Exception) {
            Log.w(TAG, "clear_data shell relaunch failed", e)
        }
        // The second attempt runs in-process on a named thread after 3000 ms, the same delay as
        // the shell command.
        Thread({
            try {
                Thread.sleep(RELAUNCH_THREAD_DELAY_MS)
                relaunchApp()
            } catch (relaunchError: Exception) {
                Log.e(TAG, "clear_data relaunch thread failed", relaunchError)
            }
        }, "clear-data-relaunch").start()
    }

    private fun relaunchApp() {
        val intent = Intent(context, InitialLoadingActivity::class.java).apply {
            // NEW_TASK is required because the stored context is the application context, not an
            // Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(intent)
        Log.d(TAG, "clear_data: relaunch intent sent")
    }

    private fun formatIsoTimestamp(timestampMs: Long): String {
        // XXX renders the device's zone offset as, for example, +09:00, or Z at UTC; building a
        // new formatter per call avoids sharing a SimpleDateFormat across threads.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        formatter.timeZone = TimeZone.getDefault()
        return formatter.format(Date(timestampMs))
    }

    companion object {
        private const val TAG = "DeviceCacheControlManager"
        /**
         * This caps how many entries scanCacheEntries returns for a cache listing.
         */
        private const val MAX_CACHE_LIST_ENTRIES = 500
        /**
         * The wait in handleClearData between the success callback and the wipe.
         */
        private const val CLEAR_DATA_DELAY_MS = 2500L
        /**
         * The shell relaunch delay in seconds; the thread delay below is its equal in
         * milliseconds.
         */
        private const val RELAUNCH_SHELL_DELAY_SEC = 3
        private const val RELAUNCH_THREAD_DELAY_MS = 3000L

        /**
         * Volatile makes the double-checked creation in getInstance see a fully published
         * instance.
         */
        @Volatile
        private var instance: DeviceCacheControlManager? = null

        fun getInstance(context: Context): DeviceCacheControlManager =
            instance ?: synchronized(this) {
                // Storing the application context keeps the singleton from holding an Activity;
                // the second null check inside the lock stops two threads from each creating an
                // instance.
                instance ?: DeviceCacheControlManager(context.applicationContext).also { instance = it }
            }
    }
}
