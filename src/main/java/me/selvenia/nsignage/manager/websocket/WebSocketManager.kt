/*
 * Keeps one process-wide WebSocket link to the signage server. It turns incoming JSON events into
 * calls on callback properties that callers set, sends registration and playback transition
 * messages, and tracks the connection state. Each incoming message goes through handleMessage. It
 * reads the "event" field, checks that event's "data" map, logs the event through
 * DeviceLoggingManager in a background coroutine, and then invokes the matching callback on the
 * calling thread. Outgoing sends update lastMessageTime, which the re-registration timer reads to
 * decide whether to send a periodic register request. disconnect clears reconnection, the timer
 * and the socket; cleanup also cancels the shared coroutine scope, and the companion then drops
 * the instance.
 */
package me.selvenia.nsignage.manager.websocket

import android.content.Context
import android.provider.Settings
import android.util.Log

import com.google.gson.Gson
import com.obvetia.display.manager.Device

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import me.selvenia.nsignage.helper.Quadruple
import me.selvenia.nsignage.helper.getProgramId
import me.selvenia.nsignage.helper.isDirectContent
import me.selvenia.nsignage.helper.isDirectPlaylist
import me.selvenia.nsignage.helper.isDirectTemplate
import me.selvenia.nsignage.helper.isFromProgram
import me.selvenia.nsignage.manager.logging.DeviceLoggingManager
import me.selvenia.nsignage.manager.network.OkHTTPManager
import me.selvenia.nsignage.model.data.DeviceDayTime
import me.selvenia.nsignage.model.data.DeviceScheduleData
import me.selvenia.nsignage.model.data.DeviceTimeRange
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayerTransitionMessage
import me.selvenia.nsignage.model.data.TransitionData

import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * The constructor is private, so instances come only from getInstance. That method passes the
 * application context, so the singleton never keeps an Activity-scoped Context.
 */
class WebSocketManager private constructor(private val context: Context) {
    companion object {
        private const val TAG = "WebSocketManager"

        /**
         * Volatile makes a write from one thread visible to the unlocked first read in
         * getInstance.
         */
        @Volatile
        private var instance: WebSocketManager? = null

        fun getInstance(context: Context): WebSocketManager {
            // Double-checked locking: an existing instance is returned without locking, and the
            // field is read again inside the lock so that two threads racing on first use still
            // create only one manager.
            return instance ?: synchronized(this) {
                instance ?: WebSocketManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * Clear the singleton instance and cleanup
         */
        fun cleanup() {
            // The instance's cleanup runs before the reference is dropped, so the next getInstance
            // builds a fresh manager with a new scope.
            instance?.cleanup()
            instance = null
        }
    }

    /**
     * Uses the app-wide OkHttp client from OkHTTPManager instead of building a separate one.
     */
    private val client: OkHttpClient = OkHTTPManager.getInstance().httpClient
    private val gson = Gson()
    /**
     * Null until a socket is assigned and again after disconnect. Every send uses a safe call, so
     * a send with no socket does nothing.
     */
    private var webSocket: WebSocket? = null
    /**
     * isConnected gates both public send methods, the reconnect loop and the re-registration loop;
     * isConnecting is read only by getConnectionStatus.
     */
    private var isConnected: Boolean = false
    private var isConnecting: Boolean = false
    /**
     * handleMessage invokes each callback after launching its log coroutine; when a callback is
     * null, the event is still logged and then ignored.
     */
    var onContentChange: (() -> Unit)? = null
    var onScreenshotRequest: ((String, String) -> Unit)? = null // device, dashboardId
    var onDevicePairSuccess: ((String, String) -> Unit)? = null // deviceId, deviceName
    var onVolumeChange: ((Int) -> Unit)? = null // volume (0-100)
    var onDeviceSchedule: ((DeviceScheduleData) -> Unit)? = null // schedule data
    var onDeviceOn: (() -> Unit)? = null // device on request

    var onDeviceOff: (() -> Unit)? = null // device off request

    var onDeviceReboot: (() -> Unit)? = null // device reboot request

    /**
     * SupervisorJob keeps a failure in one child, such as the reconnect or re-registration loop,
     * from cancelling the others. Only cleanup cancels this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Only disconnect sets this to false; after that the reconnect loop exits and new
     * scheduleReconnect calls end at once.
     */
    private var shouldReconnect = true
    /**
     * Epoch milliseconds of the last outgoing message. It starts at 0, so unless something was
     * sent first, the first inactivity check sees a gap far above the threshold.
     */
    private var lastMessageTime = 0L
    private var reRegistrationJob: Job? = null
    private val deviceLoggingManager = DeviceLoggingManager.getInstance(context)

    /**
     * Both values are 300000 ms. A send 100 s into a wait gives a 200 s gap at the next check,
     * which skips; the check after that sees 500 s and re-registers if nothing else was sent.
     */
    private val RE_REGISTRATION_INTERVAL = 5 * 60 * 1000L // 5 minutes in milliseconds
    private val INACTIVITY_THRESHOLD = 5 * 60 * 1000L // 5 minutes of inactivity to trigger re-registration

    // Intercepts new updates sent from socket middleware
    private fun handleMessage(message: String) {
        // Any exception from parsing or from a callback is caught here and only logged; it never
        // reaches the caller.
        try {
            // Gson maps the top-level JSON object into a Map. A message whose event is missing or
            // is not a string is dropped silently.
            val json = gson.fromJson(message, Map::class.java)
            val event = json["event"] as? String ?: return
            // Unknown event names match no branch and are ignored without logging.
            when (event) {
                "program.content.change" -> {
                    Log.d(TAG, "Program content change received")
                    // Each branch logs through a new standalone CoroutineScope on Dispatchers.IO,
                    // not the class scope, so cleanup does not cancel these log writes. The
                    // callback runs without waiting for the write.
                    CoroutineScope(Dispatchers.IO).launch {
                        deviceLoggingManager.logEvent(
                            getSerialNumber(context),
                            "WEBSOCKET_CONTENT_CHANGE",
                            "WEBSOCKET",
                            "Received program content change notification from WebSocket",
                            "INFO"
                        )
                    }
                    onContentChange?.invoke()
                }

                "device.screenshot.request" -> {
                    // Both values go through toString, so a JSON number such as 12 becomes "12.0",
                    // because Gson parses numbers as Double.
                    val data = json["data"] as? Map<*, *>
                    val device = data?.get("device")?.toString()
                    val dashboardId = data?.get("dashboard_id")?.toString()

                    // If the data map or either field is missing, the warning branch runs and no
                    // callback fires.
                    if (device != null && dashboardId != null) {
                        Log.d(
                            TAG,
                            "Screenshot request received for device: $device, dashboard: $dashboardId"
                        )
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                getSerialNumber(context),
                                "WEBSOCKET_SCREENSHOT_REQUEST",
                                "WEBSOCKET",
                                "Received screenshot request from WebSocket - Device: $device, Dashboard: $dashboardId",
                                "INFO"
                            )
                        }
                        onScreenshotRequest?.invoke(device, dashboardId)
                    } else {
                        Log.w(TAG, "Invalid screenshot request data received")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                getSerialNumber(context),
                                "WEBSOCKET_INVALID_SCREENSHOT",
                                "WEBSOCKET",
                                "Received invalid screenshot request data from WebSocket",
                                "WARN"
                            )
                        }
                    }
                }

                "device.pair.success" -> {
                    val data = json["data"] as? Map<*, *>
                    val deviceId = data?.get("device_id")?.toString()
                    val deviceName = data?.get("device_name")?.toString()

                    // Incomplete pair data has no else branch, so it is neither logged nor
                    // reported.
                    if (deviceId != null && deviceName != null) {
                        Log.d(TAG, "Device pair success: $deviceName ($deviceId)")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                getSerialNumber(context),
                                "WEBSOCKET_PAIR_SUCCESS",
                                "WEBSOCKET",
                                "Received device pair success from WebSocket - Device: $deviceName ($deviceId)",
                                "INFO"
                            )
                        }
                        onDevicePairSuccess?.invoke(deviceId, deviceName)
                    }
                }

                "device.volume.change.request" -> {
                    val data = json["data"] as? Map<*, *>
                    // Gson reads a JSON number as a Double: 50 arrives as 50.0.
                    val volume = data?.get("volume")?.toString()?.removeSuffix(".0")?.toIntOrNull()

                    // Worked cases: 50.0 becomes "50" and then 50, which passes. 50.5 stays
                    // "50.5", and toIntOrNull gives null. 150.0 parses to 150 but fails the 0..100
                    // range. Both failures take the warning branch.
                    if (volume != null && volume in 0..100) {
                        Log.d(TAG, "Volume change request received: $volume%")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                getSerialNumber(context),
                                "WEBSOCKET_VOLUME_CHANGE",
                                "WEBSOCKET",
                                "Received volume change request from WebSocket - Volume: $volume%",
                                "INFO"
                            )
                        }
                        onVolumeChange?.invoke(volume)
                    } else {
                        Log.w(TAG, "Invalid volume value received: $volume")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                getSerialNumber(context),
                                "WEBSOCKET_INVALID_VOLUME",
                                "WEBSOCKET",
                                "Received invalid volume value from WebSocket - Volume: $volume",
                                "WARN"
                            )
                        }
                    }
                }
                // Device off request event handler
                "device.off.request" -> {
                    Log.d(TAG, "Device off request received")
                    CoroutineScope(Dispatchers.IO).launch {
                        deviceLoggingManager.logEvent(
                            getSerialNumber(context),
                            "WEBSOCKET_DEVICE_OFF",
                            "WEBSOCKET",
                            "Received device off request from WebSocket",
                            "INFO"
                        )
                    }
                    // The off, reboot and on events carry no data; each only logs and invokes its
                    // callback.
                    onDeviceOff?.invoke()
                }

                // Handle device reboot request
                "device.reboot.request" -> {
                    Log.d(TAG, "Device reboot request received")
                    CoroutineScope(Dispatchers.IO).launch {
                        deviceLoggingManager.logEvent(
                            getSerialNumber(context),
                            "WEBSOCKET_DEVICE_REBOOT",
                            "WEBSOCKET",
                            "Received device reboot request from WebSocket",
                            "INFO"
                        )
                    }
                    onDeviceReboot?.invoke()
                }

                "device.on.request" -> {
                    Log.d(TAG, "Device on request received")
                    CoroutineScope(Dispatchers.IO).launch {
                        deviceLoggingManager.logEvent(
                            getSerialNumber(context),
                            "WEBSOCKET_DEVICE_ON",
                            "WEBSOCKET",
                            "Received device on request from WebSocket",
                            "INFO"
                        )
                    }
                    onDeviceOn?.invoke()
                }

                "device.schedule" -> {
                    val data = json["data"] as? Map<*, *>
                    val serialNo = data?.get("serial_no")?.toString()
                    // daytimes must be a JSON array. serial_no is passed on as received and is not
                    // compared with this device's serial.
                    val daytimes = data?.get("daytimes") as? List<*>

                    if (serialNo != null && daytimes != null) {
                        Log.d(TAG, "Device schedule received for serial: $serialNo")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                getSerialNumber(context),
                                "WEBSOCKET_SCHEDULE_RECEIVED",
                                "WEBSOCKET",
                                "Received device schedule from WebSocket - Serial: $serialNo, Daytimes: ${daytimes.size}",
                                "INFO"
                            )
                        }
                        // Parse schedule data
                        val scheduleData = parseDeviceScheduleData(serialNo, daytimes)
                        onDeviceSchedule?.invoke(scheduleData)
                    } else {
                        Log.w(TAG, "Invalid device schedule data received")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                getSerialNumber(context),
                                "WEBSOCKET_INVALID_SCHEDULE",
                                "WEBSOCKET",
                                "Received invalid device schedule data from WebSocket",
                                "WARN"
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing message", e)
        }
    }

    /**
     * Runs in the class scope. After an initial 5 s wait it loops while shouldReconnect is set and
     * the socket is down; each pass logs an attempt and waits 1.5 times longer, capped at 60 s:
     * 7500, 11250, 16875, 25312, 37968, 56952, then 60000 ms.
     */
    private fun scheduleReconnect() {
        scope.launch {
            var delayTime = 5000L
            val maxDelay = 60000L

            // Checked before the first delay, so a call made while connected or after disconnect
            // ends at once.
            if (!shouldReconnect || isConnected) return@launch
            // Wait 5 seconds before attempting to connect
            delay(delayTime)

            while (shouldReconnect && !isConnected) {
                Log.d(TAG, "Attempting to reconnect...")

                // Exponential backoff
                delayTime = (delayTime * 1.5).toLong().coerceAtMost(maxDelay)

                // Checked again so that a loop whose state has just changed exits without waiting
                // another full period.
                if (shouldReconnect && !isConnected) {
                    delay(delayTime)
                }
            }
        }
    }

    private fun startReRegistrationTimer() {
        // Cancels any earlier timer first, so repeated calls never leave two loops re-registering
        // side by side.
        stopReRegistrationTimer()

        reRegistrationJob = scope.launch {
            // The loop needs isConnected to be true at launch, or it ends at once; it also ends on
            // the first check after the connection drops.
            while (isActive && isConnected) {
                delay(RE_REGISTRATION_INTERVAL)

                if (isConnected) {
                    val timeSinceLastActivity = System.currentTimeMillis() - lastMessageTime

                    // Only send re-registration if there hasn't been any activity in the last 5 minutes
                    if (timeSinceLastActivity >= INACTIVITY_THRESHOLD) {
                        Log.d(
                            TAG,
                            "No activity for ${timeSinceLastActivity / 1000}s, sending re-registration..."
                        )
                        // registerDevice skips the isConnected check and leaves lastMessageTime
                        // unchanged, so while the link is idle a register request goes out every
                        // 300 s.
                        registerDevice(context)
                    } else {
                        Log.d(
                            TAG,
                            "Activity detected within threshold (${timeSinceLastActivity / 1000}s ago), skipping re-registration"
                        )
                    }
                }
            }
        }

        Log.d(
            TAG,
            "Started smart re-registration timer (${RE_REGISTRATION_INTERVAL / 1000}s check interval, ${INACTIVITY_THRESHOLD / 1000}s inactivity threshold)"
        )
    }

    private fun stopReRegistrationTimer() {
        // Cancellation takes effect at the loop's next delay or isActive check.
        reRegistrationJob?.cancel()
        reRegistrationJob = null
        Log.d(TAG, "Stopped re-registration timer")
    }

    /**
     * Register device with the server to receive updates
     */
    private fun registerDevice(context: Context) {
        val serialNumber = getSerialNumber(context)
        // An empty serial skips the send and logs an error instead.
        if (serialNumber.isNotEmpty()) {
            // Produces {"request":"register","data":{"serial_no":...}}, the same request the
            // re-registration timer resends.
            val registrationMessage = mapOf(
                "request" to "register",
                "data" to mapOf(
                    "serial_no" to serialNumber
                )
            )
            val jsonMessage = gson.toJson(registrationMessage)
            webSocket?.send(jsonMessage)
            Log.d(TAG, "Device registration sent: $jsonMessage")
        } else {
            Log.e(TAG, "Cannot register device: serial number not available")
        }
    }

    /**
     * Called for playback state changes. When the socket is not connected, the message is dropped
     * with a warning; transitions during an outage are neither queued nor retried.
     */
    fun sendTransitionMessage(playable: Playable, status: String) {
        Log.d(
            TAG,
            "sendTransitionMessage called - playable: ${playable.id}, status: $status, isConnected: $isConnected"
        )

        if (!isConnected) {
            Log.w(TAG, "WebSocket not connected, cannot send transition message")
            return
        }

        // Set before the send, so it counts as activity for the re-registration timer even if the
        // socket rejects the frame.
        lastMessageTime = System.currentTimeMillis()

        val transitionData = createTransitionData(playable, status)
        // The single transition is wrapped in a one-element list.
        val message = PlayerTransitionMessage(data = listOf(transitionData))
        val jsonMessage = gson.toJson(message)

        webSocket?.send(jsonMessage)
        Log.d(
            TAG, "Transition message sent: $jsonMessage"
        )
    }

    /**
     * Sends a map built by the caller. Like transition messages, it counts as activity and is
     * dropped when not connected.
     */
    fun sendMessage(message: Map<String, Any>) {
        if (!isConnected) {
            Log.w(TAG, "WebSocket not connected")
            return
        }

        lastMessageTime = System.currentTimeMillis()
        val jsonMessage = gson.toJson(message)
        webSocket?.send(jsonMessage)
        Log.d(TAG, "Sent message: $jsonMessage")
    }

    /**
     * Create TransitionData from a Playable item based on its type
     * Uses cached data directly without API calls
     */
    private fun createTransitionData(playable: Playable, status: String): TransitionData {
        val serialNo = getSerialNumber(context)
        val timestamp = System.currentTimeMillis()

        // The first matching check, in this order, fills one id, and the other three are 0; a
        // playable that matches no check sends all zeros. Because isFromProgram is tested first,
        // any playable it accepts reports only its program id.
        val (contentId, programId, playlistId, templateId) = when {
            playable.isFromProgram() -> {
                val progId = playable.getProgramId()
                Log.d(TAG, "Creating transition data for program - programId: $progId")
                Quadruple(0, progId, 0, 0)
            }

            playable.isDirectContent() -> {
                // A missing contentItem or a null content_id is sent as 0, the same value used for
                // unused ids.
                val cntId = playable.contentItem?.content_id ?: 0
                Log.d(TAG, "Creating transition data for direct content - contentId: $cntId")
                Quadruple(cntId, 0, 0, 0)
            }

            playable.isDirectTemplate() -> {
                val tmplId = playable.templateLayout?.templateId ?: 0
                Log.d(TAG, "Creating transition data for direct template - templateId: $tmplId")
                Quadruple(0, 0, 0, tmplId)
            }

            playable.isDirectPlaylist() -> {
                val plstId = playable.contentItem?.playlist_id ?: 0
                Log.d(TAG, "Creating transition data for direct playlist - playlistId: $plstId")
                Quadruple(0, 0, plstId, 0)
            }

            else -> {
                Log.d(TAG, "Creating transition data for unknown playable type")
                Quadruple(0, 0, 0, 0)
            }
        }

        // The timestamp is the time this message was built, in epoch milliseconds.
        val transitionData = TransitionData(
            status = status,
            content_id = contentId,
            program_id = programId,
            playlist_id = playlistId,
            template_id = templateId,
            serial_no = serialNo,
            timestamp = timestamp
        )

        Log.d(
            TAG,
            "Created transition data: status=$status, contentId=$contentId, programId=$programId, playlistId=$playlistId, templateId=$templateId, serial=$serialNo"
        )
        return transitionData
    }
    /**
     * Get the device serial number, falling back to the Android ID
     */
    private fun getSerialNumber(context: Context): String {
        // A non-blank serial from Device is returned with surrounding whitespace trimmed;
        // otherwise the Android ID is used.
        return try {
            val serial = Device.getSerialNumber(context)
            if (!serial.isNullOrBlank()) {
                serial.trim()
            } else {
                // Fallback to Android ID if serial number is not available
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get device serial number")
            // On an exception the Android ID is read again, with an empty string as the last
            // fallback; registerDevice then skips sending.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }
    }

    /**
     * Parse schedule data from WebSocket message
     */
    private fun parseDeviceScheduleData(serialNo: String, daytimes: List<*>): DeviceScheduleData {
        // Entries in daytimes that are not maps are skipped. Within an entry, non-numeric days are
        // dropped and numbers are truncated by toInt, so 2.0 and 2.7 both become 2.
        val parsedDaytimes = daytimes.mapNotNull { daytimeObj ->
            if (daytimeObj is Map<*, *>) {
                val days = (daytimeObj["days"] as? List<*>)?.mapNotNull { it as? Number }?.map { it.toInt() } ?: emptyList()
                // A from or to bound that is missing or not a string becomes an empty string, and
                // a missing days or times list becomes an empty list. An entry is therefore kept
                // even when it holds no usable data.
                val times = (daytimeObj["times"] as? List<*>)?.mapNotNull { timeObj ->
                    if (timeObj is Map<*, *>) {
                        DeviceTimeRange(
                            from = timeObj["from"] as? String ?: "",
                            to = timeObj["to"] as? String ?: ""
                        )
                    } else null
                } ?: emptyList()

                DeviceDayTime(days = days, times = times)
            } else null
        }

        return DeviceScheduleData(serial_no = serialNo, daytimes = parsedDaytimes)
    }

    /**
     * Clean up resources when WebSocketManager is cleared
     */
    fun cleanup() {
        // disconnect clears shouldReconnect and closes the socket before scope.cancel ends any
        // running reconnect or re-registration coroutine. After this the scope cannot launch new
        // work, so the instance must not be reused.
        disconnect()
        stopReRegistrationTimer()
        scope.cancel()
        onDevicePairSuccess = null
        onContentChange = null
        onDeviceSchedule = null
    }

    fun disconnect() {
        // Cleared first so that a running reconnect loop stops at its next check.
        shouldReconnect = false
        stopReRegistrationTimer()
        // 1000 is the WebSocket normal-closure code. close starts the closing handshake, and the
        // reference is dropped without waiting for the handshake to finish.
        webSocket?.close(1000, "Manual disconnect")
        webSocket = null
        isConnected = false
        isConnecting = false
    }

    fun isWebSocketConnected(): Boolean = isConnected

    /**
     * "Connected" takes precedence over "Connecting" if both flags are set.
     */
    fun getConnectionStatus(): String {
        return when {
            isConnected -> "Connected"
            isConnecting -> "Connecting"
            else -> "Disconnected"
        }
    }
}
