/*
 * Keeps one Socket.IO connection per process for a signage device, registers the device serial
 * after every successful connect, and turns JSON messages received on one custom event into typed
 * command objects for settable callbacks. connect() builds the socket with an OkHttp transport and
 * listeners; those listeners update isConnected and isConnecting and log lifecycle events through
 * DeviceLoggingManager. handleMessage routes on the message's "event" or "request" string.
 * Outgoing registration, transition and free-form messages are emitted on the same event as Gson
 * JSON strings. disconnect() turns reconnection off and drops the socket, so the next connect()
 * builds a new one; cleanup() also cancels the shared scope and clears every callback.
 */
package me.selvenia.nsignage.manager.socketio

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.obvetia.display.manager.Device

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URI
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.helper.Quadruple
import me.selvenia.nsignage.helper.getProgramId
import me.selvenia.nsignage.helper.isDirectContent
import me.selvenia.nsignage.helper.isDirectPlaylist
import me.selvenia.nsignage.helper.isDirectTemplate
import me.selvenia.nsignage.helper.isFromProgram
import me.selvenia.nsignage.manager.logging.DeviceLoggingManager
import me.selvenia.nsignage.model.data.CacheControlCommandRequest
import me.selvenia.nsignage.model.data.DeviceDayTime
import me.selvenia.nsignage.model.data.DeviceScheduleData
import me.selvenia.nsignage.model.data.DeviceTimeRange
import me.selvenia.nsignage.model.data.DiagnosticLogCommandRequest
import me.selvenia.nsignage.model.data.LauncherAndroidReleasePayload
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayerTransitionMessage
import me.selvenia.nsignage.model.data.PrefetchSocketData
import me.selvenia.nsignage.model.data.RebootCommandRequest
import me.selvenia.nsignage.model.data.SnapshotRequestCommand
import me.selvenia.nsignage.model.data.TransitionData
import me.selvenia.nsignage.model.data.VolumeCommandRequest
import me.selvenia.nsignage.model.data.mergeLauncherAndroidSocketMap
import me.selvenia.nsignage.model.data.parseLauncherAndroidReleasePayload
import me.selvenia.nsignage.model.data.parsePrefetchSocketMessage

import okhttp3.OkHttpClient

import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance, which stores the
 * application context rather than whatever context the caller passed in.
 */
class SocketManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SocketManager"
        /**
         * The one event name used both for inbound server messages and for every outbound emit
         * (register, transitions, sendMessage).
         */
        private const val EVENT_MESSAGE = "signage.app.message"
        /**
         * Volatile so the unlocked read in getInstance sees an instance that is fully constructed
         * before the reference was published.
         */
        @Volatile
        private var cachedInstance: SocketManager? = null

        /**
         * Double-checked locking: the fast path returns without locking, and the re-check inside
         * the lock means two racing first callers still create only one manager. Only the first
         * caller's context is used; later contexts are ignored.
         */
        fun getInstance(context: Context): SocketManager {
            val existing = cachedInstance
            if (existing != null) {
                return existing
            }
            return synchronized(this) {
                cachedInstance ?: SocketManager(context.applicationContext).also { cachedInstance = it }
            }
        }

        /**
         * Tears down the current instance and forgets it, so a later getInstance call builds a
         * fresh manager with a new scope and no callbacks.
         */
        fun cleanup() {
            cachedInstance?.cleanup()
            cachedInstance = null
        }
    }

    /**
     * Shared for both directions: parsing inbound strings into raw maps, where Gson yields nested
     * objects as maps and JSON numbers as Double, and serialising outbound maps and data classes.
     */
    private val gson = Gson()

    private val deviceLoggingManager = DeviceLoggingManager.getInstance(context)

    /**
     * Reused by connect() while non-null; only disconnect() sets it back to null, which forces the
     * next connect() to build a new socket.
     */
    private var socket: Socket? = null

    /**
     * Written from the Socket.IO listener callbacks and from disconnect(); read without a lock by
     * the send methods and the status getters.
     */
    private var isConnected: Boolean = false

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Only prefetch callbacks run
     * here, so cleanup() cancels those; the logging launches use separate CoroutineScope instances
     * that cleanup() does not cancel.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Device serial, resolved once on first use
    private val deviceSerial: String by lazy {
        // Evaluated on first access, which is the first log event or registration. An empty result
        // makes registerDevice skip registration.
        getSerialNumber(context)
    }

    /**
     * Runs on the IO dispatcher inside scope for each parsed "program.content.prefetch" message.
     */
    var onPrefetchJob: ((PrefetchSocketData) -> Unit)? = null

    /**
     * Callbacks are invoked on the thread that delivers Socket.IO events, except onContentChange
     * and onLauncherAndroidRelease, which are posted to the main dispatcher. Each is optional; a
     * null callback drops the command after logging.
     */
    var onContentChange: (() -> Unit)? = null
    /**
     * Arguments are device_id, device_name and command_id from the message data; the third may be
     * null.
     */
    var onDevicePairSuccess: ((String, String, String?) -> Unit)? = null
    var onVolumeChange: ((VolumeCommandRequest) -> Unit)? = null
    var onDeviceOn: (() -> Unit)? = null
    /**
     * Fires after the registration message has been emitted for the new session.
     */
    var onSocketConnected: (() -> Unit)? = null
    var onSocketDisconnected: (() -> Unit)? = null
    var onDeviceOff: (() -> Unit)? = null
    var onDeviceSchedule: ((DeviceScheduleData) -> Unit)? = null
    var onDeviceReboot: ((RebootCommandRequest) -> Unit)? = null
    var onSnapshotRequest: ((SnapshotRequestCommand) -> Unit)? = null
    var onDebugLogUploadRequest: ((DiagnosticLogCommandRequest) -> Unit)? = null
    var onBugReportRequest: ((DiagnosticLogCommandRequest) -> Unit)? = null
    var onDumpsysRequest: ((DiagnosticLogCommandRequest) -> Unit)? = null
    var onClearCacheRequest: ((CacheControlCommandRequest) -> Unit)? = null
    var onClearDataRequest: ((CacheControlCommandRequest) -> Unit)? = null
    /**
     * Receives clear cache, clear data and cache list commands; only the cache list request
     * carries a dashboard id.
     */
    var onCacheListRequest: ((CacheControlCommandRequest) -> Unit)? = null
    /** On-premise full Launcher APK rollout — from device.update.android */
    var onLauncherAndroidRelease: ((LauncherAndroidReleasePayload) -> Unit)? = null

    /**
     * Connection error callback for initial connection failures
     */
    var onConnectionFailed: ((String) -> Unit)? = null

    /** When false, Socket.IO must not reconnect (explicit disconnect or after [disconnect]). */
    private var shouldReconnect: Boolean = true
    // True while a connection attempt is in progress
    private var isConnecting: Boolean = false
    /**
     * Passed to IO.Options.timeout in milliseconds, matching the 30-second OkHttp connect timeout.
     */
    private val CONNECTION_TIMEOUT_MS = 30000L

    /**
     * Has three outcomes. It returns early when already connected or connecting with a socket. It
     * re-arms and reconnects an existing socket. Otherwise it builds a new socket. In the last two
     * cases the result arrives later through the listeners, not as a return value.
     */
    fun connect() {
        // The check-and-set is done under the lock, so concurrent callers cannot both pass the
        // guard and start parallel attempts.
        synchronized(this) {
            if (isConnected) {
                Log.d(TAG, "Socket.IO already connected — skipping connect()")
                return
            }
            // The early return needs a socket as well as the flag: with isConnecting true but no
            // socket, the call continues and builds one.
            if (isConnecting && socket != null) {
                Log.d(TAG, "Socket.IO already connecting — skipping connect()")
                return
            }
            isConnecting = true
        }

        // Set before any socket work so that the disconnect and error listeners keep isConnecting
        // true while the built-in reconnection retries.
        shouldReconnect = true
        Log.d(TAG, "Connecting to Socket.IO (built-in reconnection enabled)...")

        // The log write is fire-and-forget on IO and does not delay or block the connection
        // attempt.
        CoroutineScope(Dispatchers.IO).launch {
            deviceLoggingManager.logEvent(
                serialNumber = deviceSerial,
                eventType = "SOCKETIO_CONNECT_ATTEMPT",
                eventCategory = "SOCKETIO",
                eventDescription = "Attempting to connect to Socket.IO server",
                severityLevel = "INFO"
            )
        }

        try {
            // Reuses the existing socket and its listeners. Reconnection is switched back on at
            // manager level before connecting again, and the return skips building new options.
            socket?.let { s ->
                s.io()?.reconnection(true)
                s.connect()
                // Leaves isConnecting true; the EVENT_CONNECT listener is what clears it.
                return
            }

            val okHttpClient = createOkHttpClient()
            val options = IO.Options().apply {
                // With forceNew false, socket.io-client may share a cached Manager for the same
                // host instead of opening a separate one.
                forceNew = false
                reconnection = true
                timeout = CONNECTION_TIMEOUT_MS
                secure = true
                // The handshake starts over HTTP long-polling and, with upgrade enabled, moves to
                // a websocket once the server allows it.
                transports = arrayOf("polling", "websocket")
                upgrade = true
                // The same OkHttp client serves the polling requests and the websocket, so both
                // transports share its timeouts and TLS settings.
                callFactory = okHttpClient
                webSocketFactory = okHttpClient
                // Sent as a query string on the handshake URL.
                query = "pingTimeout=60000" // 60 seconds ping timeout
            }

            // URI.create throws on a malformed host string; the catch below turns that into an
            // onConnectionFailed call.
            socket = IO.socket(URI.create(AppConfig.SOCKET_HOST), options)
            // Detaches the listeners before they are attached, so a Socket handed back by a shared
            // Manager does not get duplicate handlers.
            prepareSocket()
            setupSocketListeners()
            // Non-blocking; success or failure is reported only through the listeners registered
            // just above.
            socket?.connect()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create Socket.IO connection", e)
            // Clears the in-progress flag so a later connect() can retry. onConnectionFailed fires
            // only for failures thrown here, not for EVENT_CONNECT_ERROR.
            synchronized(this) { isConnecting = false }
            onConnectionFailed?.invoke("Failed to create connection: ${e.message}")
        }
    }

    private fun setupSocketListeners() {
        socket?.on(Socket.EVENT_CONNECT) { _: Array<out Any> ->
            Log.d(TAG, "Socket.IO connected successfully")
            // Set before registration and onSocketConnected, so sends made from inside that
            // callback pass the isConnected check.
            isConnected = true
            synchronized(this@SocketManager) { isConnecting = false }
            // Runs on every connect, including automatic reconnects, so each new session starts by
            // announcing the serial.
            registerDevice(context)
            onSocketConnected?.invoke()
            CoroutineScope(Dispatchers.IO).launch {
                deviceLoggingManager.logEvent(
                    serialNumber = deviceSerial,
                    eventType = "SOCKETIO_CONNECTED",
                    eventCategory = "SOCKETIO",
                    eventDescription = "Socket.IO connected successfully",
                    severityLevel = "INFO"
                )
            }
        }

        socket?.on(Socket.EVENT_DISCONNECT) { args: Array<out Any> ->
            Log.d(TAG, "Socket.IO disconnected: ${args.joinToString()}")
            isConnected = false
            // After a server-side drop while reconnection is allowed, the status reads
            // "Connecting". After disconnect() has cleared shouldReconnect, it falls to
            // "Disconnected".
            synchronized(this@SocketManager) { isConnecting = shouldReconnect }
            onSocketDisconnected?.invoke()
            CoroutineScope(Dispatchers.IO).launch {
                deviceLoggingManager.logEvent(
                    serialNumber = deviceSerial,
                    eventType = "SOCKETIO_DISCONNECTED",
                    eventCategory = "SOCKETIO",
                    eventDescription = "Socket.IO disconnected: ${args.joinToString()}",
                    severityLevel = "WARN"
                )
            }
        }

        socket?.on(Socket.EVENT_CONNECT_ERROR) { args: Array<out Any> ->
            val err = args[0] as? Throwable
            // A first argument that is not a Throwable becomes null, so both the log and the
            // description show a null message.
            Log.e(TAG, "Socket.IO connection error", err)
            isConnected = false
            // Mirrors the disconnect listener: the socket keeps retrying on its own while
            // shouldReconnect is true, so the state stays "Connecting".
            synchronized(this@SocketManager) { isConnecting = shouldReconnect }
            CoroutineScope(Dispatchers.IO).launch {
                deviceLoggingManager.logEvent(
                    serialNumber = deviceSerial,
                    eventType = "SOCKETIO_CONNECTION_ERROR",
                    eventCategory = "SOCKETIO",
                    eventDescription = "Socket.IO connection error: ${err?.message}",
                    severityLevel = "ERROR"
                )
            }
        }

        // Handles only the custom event; each payload is expected as the first argument.
        socket?.on(EVENT_MESSAGE) { args: Array<out Any> ->
            Log.d(TAG, "Received message on $EVENT_MESSAGE event: ${args.joinToString()}")
            try {
                // Only JSONObject payloads are processed; a plain string or other type is skipped
                // silently. The object is turned back into text because handleMessage parses with
                // Gson.
                val jsonData = args[0] as? JSONObject
                if (jsonData != null) {
                    // Handle the message as a JSON string payload
                    handleMessage(jsonData.toString())
                }
            } catch (e: Exception) {
                // Catching here keeps a bad payload from escaping into the Socket.IO event thread.
                Log.e(TAG, "Error handling incoming message", e)
            }
        }

        // Add listeners for standard Socket.IO events (not our custom event)
        socket?.on("connect") { args: Array<out Any> ->
            Log.d(TAG, "Received 'connect' event: ${args.joinToString()}")
        }

        // Like the "connect" listener above, these are logging-only. Socket.EVENT_CONNECT and
        // EVENT_DISCONNECT use the same names, so both handlers fire for those events.
        socket?.on("disconnect") { args: Array<out Any> ->
            Log.d(TAG, "Received 'disconnect' event: ${args.joinToString()}")
        }

        socket?.on("error") { args: Array<out Any> ->
            Log.d(TAG, "Received 'error' event: ${args.joinToString()}")
        }
    }

    /**
     * Must detach every event name attached in setupSocketListeners. A listener added there
     * without a matching off() here would be attached twice when the same Socket is prepared
     * again.
     */
    private fun prepareSocket() {
        // Remove old listeners before (re)setting new ones
        socket?.off(Socket.EVENT_CONNECT)
        socket?.off(Socket.EVENT_DISCONNECT)
        socket?.off(Socket.EVENT_CONNECT_ERROR)
        socket?.off(EVENT_MESSAGE)
        socket?.off("connect")
        socket?.off("disconnect")
        socket?.off("error")
    }

    /**
     * Parses one JSON message and runs at most one branch; unknown types and any parse or callback
     * exception end in the catch, so one bad message does not affect the others.
     */
    private fun handleMessage(message: String) {
        try {
            // Throws on malformed JSON, which is caught at the bottom. Because the target is a raw
            // Map, numeric fields come back as Double and are read below via toString or Number.
            val messageObj = gson.fromJson(message, Map::class.java)

            // "event" wins when both keys hold strings. When neither key is a string, the subject
            // is null and no branch matches, so the message is ignored without logging. For
            // example, {"request":"request.reboot","data":{}} reaches the reboot branch.
            when (messageObj["event"] as? String ?: messageObj["request"] as? String) {
                "notify.pairing.success" -> {
                    val data = messageObj["data"] as? Map<*, *>
                    val deviceId = data?.get("device_id")?.toString()
                    val deviceName = data?.get("device_name")?.toString()
                    val commandId = data?.get("command_id")?.toString()
                    // Both the id and the name are required; a missing command_id still lets the
                    // pairing through.
                    if (deviceId != null && deviceName != null) {
                        android.util.Log.d(TAG, "Device pair success: $deviceName ($deviceId)")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                serialNumber = deviceSerial,
                                eventType = "SOCKETIO_PAIR_SUCCESS",
                                eventCategory = "SOCKETIO",
                                eventDescription = "Received device pair success from Socket.IO - Device: $deviceName ($deviceId)",
                                severityLevel = "INFO"
                            )
                        }
                        onDevicePairSuccess?.invoke(deviceId, deviceName, commandId)
                    }
                }
                "request.debug.log" -> {
                    // Returns null only when "data" is not an object, in which case the request is
                    // dropped without a log entry.
                    val command = parseDiagnosticLogCommand(messageObj)
                    if (command != null) {
                        Log.d(TAG, "Debug log request received command_id=${command.commandId}")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                serialNumber = deviceSerial,
                                eventType = "SOCKETIO_DEBUG_LOG_UPLOAD",
                                eventCategory = "SOCKETIO",
                                eventDescription = "Received debug log request command_id=${command.commandId}",
                                severityLevel = "INFO"
                            )
                        }
                        onDebugLogUploadRequest?.invoke(command)
                    }
                }
                "device.update.android" -> {
                    // The return leaves handleMessage entirely, so an unparseable release payload
                    // is dropped quietly.
                    val payload = parseLauncherAndroidReleasePayload(mergeLauncherAndroidSocketMap(messageObj)) ?: return
                    
                    // Device scope: nếu payload gắn serial khác device hiện tại → ignore
                    val serial = payload.serial_no
                    // An absent or empty serial_no targets every device. A different non-empty
                    // serial, say "B" received on device "A", is dropped so only the named device
                    // acts.
                    if (!serial.isNullOrEmpty() && serial != deviceSerial) return
                    
                    // Trigger lifecycle via Main dispatcher
                    CoroutineScope(Dispatchers.Main).launch {
                        onLauncherAndroidRelease?.invoke(payload)
                    }
                }
                "request.dumpsys" -> {
                    val command = parseDiagnosticLogCommand(messageObj)
                    if (command != null) {
                        Log.d(TAG, "Dumpsys request received command_id=${command.commandId}")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                serialNumber = deviceSerial,
                                eventType = "SOCKETIO_DUMPSYS_REQUEST",
                                eventCategory = "SOCKETIO",
                                eventDescription = "Received dumpsys request command_id=${command.commandId}",
                                severityLevel = "INFO"
                            )
                        }
                        onDumpsysRequest?.invoke(command)
                    }
                }
                "notify.contents.change" -> {
                    // No payload fields are read; the message is only a signal to refresh.
                    Log.d(TAG, "Program content change received")
                    CoroutineScope(Dispatchers.IO).launch {
                        deviceLoggingManager.logEvent(
                            serialNumber = deviceSerial,
                            eventType = "SOCKETIO_CONTENT_CHANGE",
                            eventCategory = "SOCKETIO",
                            eventDescription = "Received program content change notification from Socket.IO",
                            severityLevel = "INFO"
                        )
                    }
                    // Trigger content refresh on the main thread
                    CoroutineScope(Dispatchers.Main).launch {
                        onContentChange?.invoke()
                    }
                }
                "request.bugreport" -> {
                    val command = parseDiagnosticLogCommand(messageObj)
                    if (command != null) {
                        Log.d(TAG, "Bug report request received command_id=${command.commandId}")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                serialNumber = deviceSerial,
                                eventType = "SOCKETIO_BUGREPORT_REQUEST",
                                eventCategory = "SOCKETIO",
                                eventDescription = "Received bug report request command_id=${command.commandId}",
                                severityLevel = "INFO"
                            )
                        }
                        onBugReportRequest?.invoke(command)
                    }
                }
                "request.device.snapshot" -> {
                    // Unlike the other command branches, nothing here is required: missing data
                    // yields a command whose fields are all null, and no device log event is
                    // written.
                    val data = messageObj["data"] as? Map<*, *>
                    val serialNo = data?.get("serial_no")?.toString()
                    // A non-numeric device_id, or one Gson returned as a decimal such as "7.0",
                    // becomes null.
                    val deviceId = data?.get("device_id")?.toString()?.toIntOrNull()
                    val commandId = data?.get("command_id")?.toString()
                    val correlationId = data?.get("correlation_id")?.toString()
                    Log.d(TAG, "Snapshot request received for serial: $serialNo, deviceId: $deviceId")
                    val command = SnapshotRequestCommand(
                        serialNo = serialNo,
                        deviceId = deviceId,
                        commandId = commandId,
                        correlationId = correlationId
                    )
                    onSnapshotRequest?.invoke(command)
                }
                "request.app.clear.cache" -> {
                    val command = parseCacheControlCommand(messageObj)
                    if (command != null) {
                        Log.d(TAG, "Clear cache request received command_id=${command.commandId}")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                serialNumber = deviceSerial,
                                eventType = "SOCKETIO_CLEAR_CACHE",
                                eventCategory = "SOCKETIO",
                                eventDescription = "Received clear cache request command_id=${command.commandId}",
                                severityLevel = "INFO"
                            )
                        }
                        onClearCacheRequest?.invoke(command)
                    }
                }
                "request.volume.change" -> {
                    val data = messageObj["data"] as? Map<*, *>
                    val volume = data?.get("volume")?.toString()?.toIntOrNull()
                    val commandId = data?.get("command_id")?.toString()
                    val correlationId = data?.get("correlation_id")?.toString()
                    // Captured before validation, so the timestamp reflects receipt time even if
                    // the callback runs later.
                    val receivedAtEpochMs = System.currentTimeMillis()
                    
                    // Inclusive range check that also rejects a missing value. For example, 101 or
                    // null goes to the WARN branch and onVolumeChange is not called.
                    if (volume != null && volume in 0..100) {
                        android.util.Log.d(TAG, "Volume change request received: $volume%")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                serialNumber = deviceSerial,
                                eventType = "SOCKETIO_VOLUME_CHANGE",
                                eventCategory = "SOCKETIO",
                                eventDescription = "Received volume change request from Socket.IO - Volume: $volume%",
                                severityLevel = "INFO"
                            )
                        }
                        onVolumeChange?.invoke(VolumeCommandRequest(volume, commandId, correlationId, receivedAtEpochMs))
                    } else {
                        android.util.Log.w(TAG, "Invalid volume value received: $volume")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                serialNumber = deviceSerial,
                                eventType = "SOCKETIO_INVALID_VOLUME",
                                eventCategory = "SOCKETIO",
                                eventDescription = "Received invalid volume value from Socket.IO - Volume: $volume",
                                severityLevel = "WARN"
                            )
                        }
                    }
                }
                "request.app.clear.data" -> {
                    val command = parseCacheControlCommand(messageObj)
                    if (command != null) {
                        Log.d(TAG, "Clear data request received command_id=${command.commandId}")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                serialNumber = deviceSerial,
                                eventType = "SOCKETIO_CLEAR_DATA",
                                eventCategory = "SOCKETIO",
                                eventDescription = "Received clear data request command_id=${command.commandId}",
                                severityLevel = "INFO"
                            )
                        }
                        onClearDataRequest?.invoke(command)
                    }
                }
                "request.display.on" -> {
                    Log.d(TAG, "Device on request received")
                    CoroutineScope(Dispatchers.IO).launch {
                        deviceLoggingManager.logEvent(
                            serialNumber = deviceSerial,
                            eventType = "SOCKETIO_DEVICE_ON",
                            eventCategory = "SOCKETIO",
                            eventDescription = "Received device on request from Socket.IO",
                            severityLevel = "INFO"
                        )
                    }
                    // Handle device on command
                    onDeviceOn?.invoke()
                }
                "request.app.cache.list" -> {
                    // Only the cache list request asks for dashboard_id; the clear requests always
                    // get null.
                    val command = parseCacheControlCommand(messageObj, includeDashboardId = true)
                    if (command != null) {
                        Log.d(TAG, "Cache list request received command_id=${command.commandId}")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                serialNumber = deviceSerial,
                                eventType = "SOCKETIO_CACHE_LIST",
                                eventCategory = "SOCKETIO",
                                eventDescription = "Received cache list request command_id=${command.commandId}",
                                severityLevel = "INFO"
                            )
                        }
                        onCacheListRequest?.invoke(command)
                    }
                }
                "program.content.prefetch" -> {
                    // The return leaves handleMessage when the payload does not parse. Running on
                    // scope means cleanup() cancels callbacks that have not started yet.
                    val prefetchData = parsePrefetchSocketMessage(messageObj) ?: return
                    scope.launch {
                        onPrefetchJob?.invoke(prefetchData)
                    }
                }
                "request.reboot" -> {
                    val data = messageObj["data"] as? Map<*, *>
                    val commandId = data?.get("command_id")?.toString()
                    val correlationId = data?.get("correlation_id")?.toString()
                    // Taken once and passed as receivedAtMs so the reboot handler can relate the
                    // command to the time it arrived.
                    val receivedAtEpochMs = System.currentTimeMillis()
                    Log.d(TAG, "Device reboot request received")
                    CoroutineScope(Dispatchers.IO).launch {
                        deviceLoggingManager.logEvent(
                            serialNumber = deviceSerial,
                            eventType = "SOCKETIO_DEVICE_REBOOT",
                            eventCategory = "SOCKETIO",
                            eventDescription = "Received device reboot request from Socket.IO",
                            severityLevel = "INFO"
                        )
                    }
                    onDeviceReboot?.invoke(
                        RebootCommandRequest(
                            commandId = commandId,
                            correlationId = correlationId,
                            receivedAtMs = receivedAtEpochMs
                        )
                    )
                }
                "request.onoffschedule" -> {
                    // Read schedule fields from data, including command_id
                    val data = messageObj["data"] as? Map<*, *>
                    val serialNo = data?.get("serial_no")?.toString()
                    // Must be a JSON array; any other shape sends the message to the
                    // invalid-schedule branch below.
                    val daytimes = data?.get("daytimes") as? List<*>
                    val commandId = data?.get("command_id")?.toString()
                    val correlationId = data?.get("correlation_id")?.toString()

                    // Both serial_no and an array of daytimes are required. The serial is passed
                    // through without being compared to this device's own serial.
                    if (serialNo != null && daytimes != null) {
                        android.util.Log.d(
                            TAG,
                            "Device schedule received for serial: $serialNo command_id=$commandId"
                        )
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                serialNumber = deviceSerial,
                                eventType = "SOCKETIO_SCHEDULE_RECEIVED",
                                eventCategory = "SOCKETIO",
                                eventDescription = "Received device schedule from Socket.IO - Serial: $serialNo, Daytimes: ${daytimes.size}",
                                severityLevel = "INFO"
                            )
                        }
                        // Entries that are not objects are dropped while parsing, so the logged
                        // daytimes count can exceed the number that reaches onDeviceSchedule.
                        val scheduleData =
                            parseDeviceScheduleData(serialNo, daytimes, commandId, correlationId)
                        onDeviceSchedule?.invoke(scheduleData)
                    } else {
                        android.util.Log.w(TAG, "Invalid device schedule data received")
                        CoroutineScope(Dispatchers.IO).launch {
                            deviceLoggingManager.logEvent(
                                serialNumber = deviceSerial,
                                eventType = "SOCKETIO_INVALID_SCHEDULE",
                                eventCategory = "SOCKETIO",
                                eventDescription = "Received invalid device schedule data from Socket.IO",
                                severityLevel = "WARN"
                            )
                        }
                    }
                }
                "request.display.off" -> {
                    Log.d(TAG, "Device off request received")
                    CoroutineScope(Dispatchers.IO).launch {
                        deviceLoggingManager.logEvent(
                            serialNumber = deviceSerial,
                            eventType = "SOCKETIO_DEVICE_OFF",
                            eventCategory = "SOCKETIO",
                            eventDescription = "Received device off request from Socket.IO",
                            severityLevel = "INFO"
                        )
                    }
                    // Handle device off command
                    onDeviceOff?.invoke()
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error parsing message", e)
        }
    }

    /**
     * Sends {"request":"register","data":{"serial_no":...}} on the message event. An empty serial
     * sends nothing and only logs an error.
     */
    private fun registerDevice(context: Context) {
        val serialNumber = deviceSerial

        if (serialNumber.isNotEmpty()) {
            val registerMessage = mapOf(
                "request" to "register",
                "data" to mapOf(
                    "serial_no" to serialNumber
                )
            )

            // Emitted as a JSON string rather than a JSONObject, like every other outbound message
            // here.
            val jsonMessage = gson.toJson(registerMessage)
            socket?.emit(EVENT_MESSAGE, jsonMessage)
            android.util.Log.d(TAG, "Device registration sent: $jsonMessage")
        } else {
            android.util.Log.e(TAG, "Cannot register device: serial number not available")
        }
    }

    /**
     * Sends one play-state report for the given playable. While disconnected the message is
     * dropped, not queued.
     */
    fun sendTransitionMessage(playable: Playable, status: String) {
        if (!isConnected) {
            Log.w(TAG, "Socket.IO not connected, skipping transition message")
            return
        }

        val transitionData = createTransitionData(playable, status)
        // The data list always holds a single entry, the transition built just above.
        val message = PlayerTransitionMessage(
            data = listOf(transitionData)
        )

        val jsonMessage = gson.toJson(message)
        socket?.emit(EVENT_MESSAGE, jsonMessage)
    }

    /**
     * Serialises any map with Gson and emits it as a string. It is dropped with a warning when not
     * connected.
     */
    fun sendMessage(message: Map<String, Any>) {
        if (!isConnected) {
            Log.w(TAG, "Socket.IO not connected")
            return
        }

        val jsonMessage = gson.toJson(message)
        socket?.emit(EVENT_MESSAGE, jsonMessage)
        Log.d(TAG, "Sent message: $jsonMessage")
    }

    /**
     * Fills exactly one of the four ids, or none. Branch order matters: a program item reports
     * only its program id even if it also looks direct. For example, a program item with program
     * id 42 gives content 0, program 42, playlist 0, template 0.
     */
    private fun createTransitionData(playable: Playable, status: String): TransitionData {
        val serialNo = deviceSerial
        val timeMs = System.currentTimeMillis()

        val isFromProgram = playable.isFromProgram()

        // Components are content, program, playlist and template ids, in that order, matching the
        // constructor arguments below.
        val (contentId, programId, playlistId, templateId) = when {
            // Items from a program report their program id
            isFromProgram -> Quadruple(0, playable.getProgramId(), 0, 0)

            // Direct playables
            playable.isDirectContent() -> Quadruple(playable.contentItem?.content_id ?: 0, 0, 0, 0)
            playable.isDirectTemplate() -> Quadruple(
                0,
                0,
                0,
                playable.templateLayout?.templateId ?: 0
            )

            playable.isDirectPlaylist() -> Quadruple(
                0,
                0,
                playable.contentItem?.playlist_id ?: 0,
                0
            )

            else -> Quadruple(0, 0, 0, 0)
        }

        // Serial and timestamp are taken fresh on each call, so each report carries its own send
        // time.
        return TransitionData(
            status = status,
            content_id = contentId,
            program_id = programId,
            playlist_id = playlistId,
            template_id = templateId,
            serial_no = serialNo,
            timestamp = timeMs
        )
    }

    /**
     * Get device serial number using Device class with ANDROID_ID fallback
     */
    private fun getSerialNumber(context: Context): String {
            // Prefers the Device serial when it is non-blank after trimming, falling back to
            // ANDROID_ID. Only the exception path turns a null ANDROID_ID into "".
            return try {
                Device.getSerialNumber(context)?.trim()?.takeIf { it.isNotEmpty() }
                    ?: android.provider.Settings.Secure.getString(
                        context.contentResolver,
                        android.provider.Settings.Secure.ANDROID_ID
                    )
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Failed to get device serial number")
                // Fallback to ANDROID_ID
                android.provider.Settings.Secure.getString(
                    context.contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID
                ) ?: ""
            }
        }

    /**
     * Parse device schedule data from raw daytimes list and include command_id
     */
    private fun parseDeviceScheduleData(
        serialNo: String,
        daytimes: List<*>,
        commandId: String?,
        correlationId: String?
    ): DeviceScheduleData {
        // Non-object entries are dropped. Days keep only numeric values, so a Gson Double such as
        // 1.0 becomes 1 and a string "1" is discarded.
        val parsedDaytimes = daytimes.mapNotNull { daytimeObj ->
            if (daytimeObj is Map<*, *>) {
                val daysList = daytimeObj["days"] as? List<*>
                val days = daysList?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()

                val timesList = daytimeObj["times"] as? List<*>
                val times = timesList?.mapNotNull { timeObj ->
                    if (timeObj is Map<*, *>) {
                        // Missing or non-string times become empty strings rather than dropping
                        // the range; a consumer must treat "" as unset.
                        val from = timeObj["from"] as? String ?: ""
                        val to = timeObj["to"] as? String ?: ""
                        DeviceTimeRange(from, to)
                    } else {
                        null
                    }
                } ?: emptyList()

                DeviceDayTime(days, times)
            } else {
                null
            }
        }

        // received_at_ms is set when parsing happens, after the schedule log launch has started.
        return DeviceScheduleData(
            serial_no = serialNo,
            daytimes = parsedDaytimes,
            command_id = commandId,
            correlation_id = correlationId,
            received_at_ms = System.currentTimeMillis()
        )
    }

    /**
     * Shared by the debug log, dumpsys and bug report requests, which differ only in which
     * callback receives the result.
     */
    private fun parseDiagnosticLogCommand(messageObj: Map<*, *>): DiagnosticLogCommandRequest? {
        // The only required part is the data object; every field inside it may be null.
        val data = messageObj["data"] as? Map<*, *> ?: return null
        val serialNo = data["serial_no"]?.toString()
        val commandId = data["command_id"]?.toString()
        val correlationId = data["correlation_id"]?.toString()
        val uploadUrl = data["upload_url"]?.toString()
        // Accepts exactly "true" or "false". A JSON boolean true stringifies to "true", while
        // "TRUE" or "1" fall back to false.
        val includeEvents = data["include_events"]?.toString()?.toBooleanStrictOrNull() ?: false

        return DiagnosticLogCommandRequest(
            serialNo = serialNo,
            commandId = commandId,
            correlationId = correlationId,
            uploadUrl = uploadUrl,
            includeEvents = includeEvents,
            receivedAtMs = System.currentTimeMillis()
        )
    }

    /**
     * Unlike the diagnostic parser, it reads fields from the top level when no data object exists,
     * and it requires a command_id.
     */
    private fun parseCacheControlCommand(
        messageObj: Map<*, *>,
        includeDashboardId: Boolean = false
    ): CacheControlCommandRequest? {
        val fields = (messageObj["data"] as? Map<*, *>) ?: messageObj
        // Trimmed before the emptiness check, so "  " counts as missing and the command is
        // rejected.
        val commandId = fields["command_id"]?.toString()?.trim().orEmpty()
        if (commandId.isEmpty()) {
            Log.w(TAG, "Cache control command missing command_id")
            return null
        }
        // Gson returns numbers as Double, so 12.0 stringifies to "12.0", which fails toIntOrNull;
        // the Number fallback then yields 12. A string "12" succeeds on the first path.
        val deviceId = fields["device_id"]?.toString()?.toIntOrNull()
            ?: (fields["device_id"] as? Number)?.toInt()
        val serialNo = fields["serial_no"]?.toString()
        val correlationId = fields["correlation_id"]?.toString()
        // Left null unless requested, so the clear cache and clear data commands never carry a
        // dashboard id even when one is sent.
        val dashboardId = if (includeDashboardId) fields["dashboard_id"]?.toString() else null

        return CacheControlCommandRequest(
            serialNo = serialNo,
            deviceId = deviceId,
            commandId = commandId,
            correlationId = correlationId,
            dashboardId = dashboardId,
            receivedAtMs = System.currentTimeMillis()
        )
    }

    /**
     * Disconnects first, so no new socket events can start callbacks, then cancels the prefetch
     * scope and drops every callback so the host can be garbage collected.
     */
    fun cleanup() {
        disconnect()
        scope.cancel()
        onContentChange = null
        onDevicePairSuccess = null
        onVolumeChange = null
        onDeviceOn = null
        onDeviceOff = null
        onDeviceReboot = null
        onDebugLogUploadRequest = null
        onBugReportRequest = null
        onDumpsysRequest = null
        onLauncherAndroidRelease = null
        onSnapshotRequest = null
        onDeviceSchedule = null
        onPrefetchJob = null
        onSocketConnected = null
        onSocketDisconnected = null
        onClearDataRequest = null
        onClearCacheRequest = null
        onCacheListRequest = null
        // After this, construction failures in a later connect() are only logged.
        onConnectionFailed = null // Clear connection error callback
    }

    /**
     * Disconnect from Socket.IO server
     * Disables reconnection, then disconnects.
     */
    fun disconnect() {
        // Set flag FIRST so any incoming EVENT_DISCONNECT is ignored
        shouldReconnect = false
        // Taken under the same lock as connect(), so a concurrent connect() sees the cleared flag
        // consistently.
        synchronized(this) { isConnecting = false }

        try {
            // Disable reconnection at manager level to stop built-in reconnect attempts
            socket?.io()?.reconnection(false)
            // Runs after reconnection is off at manager level, so the disconnect listener sets
            // isConnecting to false instead of "Connecting". Errors are logged and teardown
            // continues.
            socket?.disconnect()
        } catch (e: Exception) {
            Log.w(TAG, "Error during socket disconnect", e)
        }
        // Dropping the reference makes the next connect() build a new socket instead of reusing
        // this one.
        socket = null
        isConnected = false
    }

    /**
     * Whether reconnection is currently allowed
     */
    fun allowsReconnection(): Boolean = shouldReconnect

    /**
     * Simple connection status for external visibility
     */
    fun isWebSocketConnected(): Boolean = isConnected

    /**
     * Connection status for UI display
     */
    fun getConnectionStatus(): String {
        // Connected takes precedence; "Connecting" also covers the period while the socket retries
        // after a drop.
        return if (isConnected) "Connected" else if (isConnecting) "Connecting" else "Disconnected"
    }

    /**
     * Connection attempts (always 0 for Socket.IO)
     */
    fun getConnectionAttempts(): Int {
        // Attempts are not counted here, so this always reports zero.
        return 0 // Socket.IO handles reconnection automatically
    }

    /**
     * Max attempts check (always false for Socket.IO)
     */
    fun hasReachedMaxAttempts(): Boolean {
        // With no attempt cap kept here, this always reports false.
        return false // Socket.IO handles reconnection automatically
    }

    /**
     * Whether a connection attempt is in progress
     */
    fun isConnecting(): Boolean {
        // Reads the flag without the lock, so the value may be momentarily stale relative to a
        // concurrent connect() or listener.
        return isConnecting
    }

    /**
     * Create the OkHttpClient for the socket connection. TLS uses the platform's default
     * certificate and host name checks.
     */
    private fun createOkHttpClient(): OkHttpClient {
        // Connect timeout matches CONNECTION_TIMEOUT_MS. The longer read and write timeouts are
        // applied to both the polling requests and the websocket.
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
