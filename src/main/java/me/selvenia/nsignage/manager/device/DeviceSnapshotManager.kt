/*
 * Collects a point-in-time report of device state (identity, network, storage, memory, CPU,
 * volume, display and current playback ids) and sends it through DeviceRepository, with one shared
 * instance created by getInstance. Sends come from three paths. sendSnapshotIfDue skips if the
 * last success was under 24 hours ago, sendSnapshotNow always sends, and a watcher started by
 * startOrientationMonitoring debounces display and configuration changes on the main thread and
 * then sends from an IO coroutine. Every send builds its request inside one mutex, so concurrent
 * sends run one after another. Each success stores its timestamp in shared preferences for the
 * interval check.
 */
package me.selvenia.nsignage.manager.device

import android.app.ActivityManager
import android.app.usage.StorageStatsManager
import android.content.ComponentCallbacks
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.Settings
import android.util.Log
import android.view.Display
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.obvetia.display.manager.Device
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.selvenia.nsignage.NSignageApplication
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.model.data.ConnectionType
import me.selvenia.nsignage.model.data.DeviceSnapshotRequest
import me.selvenia.nsignage.model.repository.DeviceRepository

class DeviceSnapshotManager private constructor(private val context: Context) {
    private val repository = DeviceRepository()
    private val networkManager = NetworkManager.getInstance(context)
    private val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed orientation send from cancelling later ones launched in this
     * scope.
     */
    private val orientationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises the body of sendSnapshot so overlapping triggers send one request at a time
     * instead of interleaving preference reads and network calls.
     */
    private val mutex = Mutex()
    private val gson = Gson()

    /**
     * Guards startOrientationMonitoring so the listener and callbacks are registered at most once
     * per instance.
     */
    private var orientationMonitoringStarted = false

    /**
     * Last orientation actually sent (or seeded at start), compared against the current one so
     * repeated change events for the same orientation send nothing.
     */
    private var lastReportedOrientation: String? = null
    /**
     * The pending debounce task on mainHandler, kept so the next change event can cancel it before
     * posting a new one.
     */
    private var orientationDebounceRunnable: Runnable? = null

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        override fun onDisplayChanged(displayId: Int) {
            // Only the built-in display counts; changes on secondary displays are ignored.
            if (displayId == Display.DEFAULT_DISPLAY) {
                onOrientationMaybeChanged()
            }
        }
    }

    /**
     * Configuration changes are watched as well as display changes, and both feed the same
     * debounce, so a rotation that fires both produces a single check.
     */
    private val configurationCallback = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            onOrientationMaybeChanged()
        }

        override fun onLowMemory() {}
    }

    fun startOrientationMonitoring() {
        if (orientationMonitoringStarted) return
        orientationMonitoringStarted = true
        // Seeding with the current orientation means the state at startup is not reported as a
        // change.
        lastReportedOrientation = getOrientation()
        // Callbacks arrive on the main looper, the same thread that runs the debounce handler, so
        // the orientation fields are touched from one thread there.
        displayManager.registerDisplayListener(displayListener, mainHandler)
        context.registerComponentCallbacks(configurationCallback)
    }

    suspend fun sendSnapshotIfDue(trigger: String): Result<Unit> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastSuccessAt = prefs.getLong(KEY_LAST_SNAPSHOT_SUCCESS_AT_MS, 0L)
        val now = System.currentTimeMillis()
        // A stored value of 0 means no send has succeeded yet, so it always sends. Otherwise, with
        // the 86,400,000 ms interval, a success at 10:00 skips every call until 10:00 the next
        // day. If the clock is set earlier than lastSuccessAt, the difference is negative and
        // still counts as not due.
        val shouldSkip = lastSuccessAt > 0L && (now - lastSuccessAt) < SNAPSHOT_INTERVAL_MS
        // A skip counts as success, so callers cannot tell a skipped send from a sent one.
        if (shouldSkip) return Result.success(Unit)
        return sendSnapshot(trigger = trigger)
    }

    /**
     * Sends regardless of the interval. Its success still rewrites the timestamp, so a forced send
     * also postpones the next sendSnapshotIfDue.
     */
    suspend fun sendSnapshotNow(
        trigger: String,
        commandId: String? = null,
        correlationId: String? = null
    ): Result<Unit> = sendSnapshot(
        trigger = trigger,
        commandId = commandId,
        correlationId = correlationId
    )

    private suspend fun sendSnapshot(
        trigger: String,
        commandId: String? = null,
        correlationId: String? = null
    ): Result<Unit> {
        // CPU is sampled before taking the lock, so its 350 ms wait does not hold up other
        // senders.
        val cpuSample = sampleCpuUsagePercent()
        mutex.withLock {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val devicePrefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)

            // Falls back to the serial cached in device_prefs only when both the hardware serial
            // and ANDROID_ID lookup yield blank.
            val serialNo = getSerialNumber().ifBlank { devicePrefs.getString("serial_no", "") ?: "" }
            // Fails before any network call and without touching the success timestamp, so the
            // next due check will try again.
            if (serialNo.isBlank()) return Result.failure(Exception("serial_no is empty"))

            val pairingManager = DevicePairingManager.getInstance(context)
            var resolution: String? = null
            pairingManager.getDeviceResolution(context).let {
                val width = it["width"]
                val height = it["height"]
                // Only reported when both keys are present, e.g. width 1920 and height 1080 give
                // "1920x1080"; otherwise resolution stays null.
                if (width != null && height != null) {
                    resolution = "${width}x${height}"
                }
            }

            // The timestamp is taken before sending, and this same value is stored on success.
            val now = System.currentTimeMillis()
            val storage = readStorageBytes()
            val memory = readMemoryInfo()

            val networkSnapshot = resolveNetworkForSnapshot()
            val currentStatus = getCurrentStatus(devicePrefs)
            // Online status comes from the resolved network snapshot, not from the transport type
            // alone.
            val onlineStatus = if (networkSnapshot.online) "ONLINE" else "OFFLINE"
            // Zero or negative stored ids are sent as null, meaning nothing is current.
            val currentProgramId = devicePrefs.getInt("current_program_id", 0).takeIf { it > 0 }
            val currentPlaylistId = devicePrefs.getInt("current_playlist_id", 0).takeIf { it > 0 }
            val currentContentId = devicePrefs.getInt("current_content_id", 0).takeIf { it > 0 }
            val currentTemplateId = devicePrefs.getInt("current_template_id", 0).takeIf { it > 0 }
            val networkType = networkSnapshot.networkType
            val appVersion = getAppVersion()
            // Null when no version name could be read, whereas app_version gets the empty string
            // in that case.
            val appVersionName = getAppVersion().takeIf { it.isNotEmpty() }

            val storageUsedGb = storage?.let { (free, total) ->
                val used = (total - free).coerceIn(0L, total)
                formatGb(used)
            }
            val storageTotalGb = storage?.let { (_, total) -> formatGb(total) }
            val memoryUsedGb = memory?.let { (avail, total) ->
                val used = (total - avail).coerceIn(0L, total)
                formatGb(used)
            }
            val memoryTotalGb = memory?.let { (_, total) -> formatGb(total) }
            val volumePercent = readMusicVolumePercent()
            // A fresh random id per request, sent as event_uuid, so each send is distinguishable
            // even when all other fields match.
            val requestId = UUID.randomUUID().toString()
            val ip = pairingManager.getDeviceIpAddress()
            val mac = pairingManager.getDeviceMacAddress()
            val deviceModel = Build.MODEL.takeIf { it.isNotBlank() }
            val deviceOrientation = getOrientation()
            val deviceRegion = pairingManager.getDeviceRegion(context)
            val deviceUtcOffset = pairingManager.getDeviceUtcOffset()
            val androidVersion = Build.VERSION.RELEASE

            val request = DeviceSnapshotRequest(
                serial_no = serialNo,
                status = currentStatus,
                online_status = onlineStatus,
                timestamp = now,
                command_id = commandId,
                correlation_id = correlationId,
                program_id = currentProgramId,
                playlist_id = currentPlaylistId,
                content_id = currentContentId,
                template_id = currentTemplateId,
                network_type = networkType,
                app_version = appVersion,
                installed_launcher_version = appVersionName,
                storage_used = storageUsedGb,
                storage_total = storageTotalGb,
                memory_used = memoryUsedGb,
                memory_total = memoryTotalGb,
                volume = volumePercent,
                event_uuid = requestId,
                error_code = "NONE",
                error_message = "",
                cpu_usage_percent = cpuSample,
                ip_address = ip,
                mac_address = mac,
                device_model = deviceModel,
                resolution = resolution,
                orientation = deviceOrientation,
                region = deviceRegion,
                utc_offset = deviceUtcOffset,
                android_version = androidVersion
            )

            Log.i(TAG, "Device snapshot request ($trigger): ${gson.toJson(request)}")

            val result = repository.sendDeviceSnapshot(request)
            // Only a successful send advances the interval timestamp; failures are logged and
            // returned unchanged to the caller.
            if (result.isSuccess) {
                prefs.edit().putLong(KEY_LAST_SNAPSHOT_SUCCESS_AT_MS, now).apply()
                Log.d(TAG, "Device snapshot sent successfully: trigger=$trigger")
            }
            result.exceptionOrNull()?.let {
                Log.e(TAG, "Device snapshot send failed: trigger=$trigger", it)
            }
            return result
        }
    }

    /**
     * A non-blank saved current_status wins. Otherwise the status is inferred from the foreground
     * activity, "PLAYING" only when it is MainActivity. This key is separate from the "status" key
     * checked for pairing.
     */
    private fun getCurrentStatus(devicePrefs: SharedPreferences): String {
        val saved = devicePrefs.getString("current_status", null)
        if (!saved.isNullOrBlank()) return saved

        val app = context.applicationContext as? NSignageApplication
        return if (app?.getCurrentActivityName() == "MainActivity") "PLAYING" else "UNKNOWN"
    }

    /**
     * Retries once after 300 ms when no network type is found, which covers a network that is
     * still coming up. Any non-NONE result, including UNKNOWN, is returned at once.
     */
    private suspend fun resolveNetworkForSnapshot(): NetworkSnapshot {
        val first = readNetworkSnapshot()
        if (first.networkType != "NONE") return first
        delay(300)
        return readNetworkSnapshot()
    }

    private fun readNetworkSnapshot(): NetworkSnapshot {
        val type = mapNetworkType(networkManager.getConnectionType())
        if (type != "NONE") {
            // A known transport counts as online if NetworkManager reports either internet
            // reachability or just a link.
            val connected = networkManager.hasInternet() || networkManager.hasLink()
            return NetworkSnapshot(networkType = type, online = connected)
        }

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork
        // The active network's snapshot is returned even when its transport maps to "NONE". The
        // loop below only accepts networks with a recognised transport.
        snapshotFromNetwork(cm, active)?.let { return it }

        for (network in cm.allNetworks) {
            snapshotFromNetwork(cm, network)?.let { snap ->
                if (snap.networkType != "NONE") return snap
            }
        }
        // Reached when no source yields a recognised transport, so the snapshot is "NONE" and
        // offline.
        return NetworkSnapshot("NONE", false)
    }

    private fun snapshotFromNetwork(cm: ConnectivityManager, network: Network?): NetworkSnapshot? {
        if (network == null) return null
        val capabilities = cm.getNetworkCapabilities(network) ?: return null
        // Order sets precedence: a network with both Ethernet and Wi-Fi transports reports
        // "ETHERNET".
        val type = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            else -> "NONE"
        }
        // Online here means the network claims internet capability, not that reachability was
        // tested.
        val online = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        return NetworkSnapshot(networkType = type, online = online)
    }

    private fun mapNetworkType(connectionType: ConnectionType): String {
        return when (connectionType) {
            ConnectionType.WIFI -> "WIFI"
            ConnectionType.ETHERNET -> "ETHERNET"
            ConnectionType.MOBILE -> "MOBILE"
            ConnectionType.NONE -> "NONE"
            ConnectionType.UNKNOWN -> "UNKNOWN"
        }
    }

    private fun getAppVersion(): String {
        return try {
            // Empty string when versionName is null or the package lookup throws.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    private fun readStorageBytes(): Pair<Long, Long>? {
        return try {
            // From API 26 it reads free and total bytes of the default storage volume through
            // StorageStatsManager. Older versions use StatFs on the data directory. Either way the
            // pair is (free, total), and any exception yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val storageStatsManager = context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
                val uuid = StorageManager.UUID_DEFAULT
                val free = storageStatsManager.getFreeBytes(uuid)
                val total = storageStatsManager.getTotalBytes(uuid)
                free to total
            } else {
                val stat = StatFs(Environment.getDataDirectory().absolutePath)
                val free = stat.availableBytes
                val total = stat.totalBytes
                free to total
            }
        } catch (e: Exception) {
            Log.w(TAG, "readStorageBytes failed", e)
            null
        }
    }

    private fun getSerialNumber(): String {
        return try {
            // The hardware serial is trimmed and used only if non-blank; otherwise ANDROID_ID is
            // used, and "" if that is null. A thrown exception goes straight to ANDROID_ID.
            Device.getSerialNumber(context)?.takeIf { it.isNotBlank() }?.trim()
                ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: ""
        } catch (_: Exception) {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }
    }

    /**
     * 音乐流音量，返回 0–100 整数（含），失败则 null。
     */
    private fun readMusicVolumePercent(): Int? {
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val stream = AudioManager.STREAM_MUSIC
            val max = am.getStreamMaxVolume(stream)
            // A stream with no volume range cannot give a percentage, so null is returned.
            if (max <= 0) return null
            // Mute is checked first, so a muted stream reports 0 even if a saved percent exists.
            if (am.isStreamMute(stream)) return 0
            // 若已保存的音量档位与当前档位一致，优先返回已保存的整数百分比
            val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
            val prefPercent = prefs.getInt(PREF_VOLUME_SNAPSHOT_PERCENT, -1)
            val prefStream = prefs.getInt(PREF_VOLUME_SNAPSHOT_STREAM_INDEX, -1)
            val current = am.getStreamVolume(stream)
            // The saved percent is used only while the volume index still matches the one saved
            // with it. A change made elsewhere since then falls through to the computed value.
            if (prefPercent in 0..100 && prefStream >= 0 && prefStream == current) {
                return prefPercent
            }
            ((current * 100.0 / max).roundToInt()).coerceIn(0, 100)
        } catch (e: Exception) {
            Log.w(TAG, "readMusicVolumePercent failed", e)
            null
        }
    }

    private fun readMemoryInfo(): Pair<Long, Long>? {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // Pair is (available, total), read the same way as the storage pair when used memory
            // is computed.
            memoryInfo.availMem to memoryInfo.totalMem
        } catch (e: Exception) {
            Log.w(TAG, "readMemoryInfo failed", e)
            null
        }
    }

    private fun getOrientation(): String {
        val orientation = context.resources.configuration.orientation
        // Any value other than portrait, including landscape and undefined, is reported as
        // "horizontal".
        return if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            "vertical"
        } else {
            "horizontal"
        }
    }

    private fun onOrientationMaybeChanged() {
        // Each event cancels the pending check and starts a new 500 ms wait, so a burst of events
        // leads to one check 500 ms after the last.
        orientationDebounceRunnable?.let { mainHandler.removeCallbacks(it) }
        orientationDebounceRunnable = Runnable { checkAndSendOrientationSnapshot() }
        mainHandler.postDelayed(orientationDebounceRunnable!!, ORIENTATION_DEBOUNCE_MS)
    }

    private fun checkAndSendOrientationSnapshot() {
        val current = getOrientation()
        if (current == lastReportedOrientation) return
        val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        // Nothing is sent until pairing. lastReportedOrientation is left alone here, so a change
        // made before pairing is still sent by the next check after pairing.
        if (prefs.getString("status", "") != "PAIRED") return
        // Updated before the send is launched, so a failed send is not retried for the same
        // orientation.
        lastReportedOrientation = current
        orientationScope.launch {
            sendSnapshotNow(trigger = "orientation_change")
        }
    }

    /**
     * Negative sizes give null. Otherwise bytes are divided by 2^30, e.g. 1,610,612,736 bytes
     * gives "1.50GB". Locale.US keeps the decimal point a dot on every device locale.
     */
    private fun formatGb(bytes: Long): String? {
        if (bytes < 0L) return null
        return String.format(Locale.US, "%.2fGB", bytes.toDouble() / (1024.0 * 1024.0 * 1024.0))
    }

    /**
     * 两次采样 /proc/stat，计算系统总体 CPU 占用百分比（保留两位小数），失败则 null。
     */
    private suspend fun sampleCpuUsagePercent(): Double? {
        val first = readProcStatCpuSample() ?: return null
        delay(CPU_SAMPLE_INTERVAL_MS)
        val second = readProcStatCpuSample() ?: return null
        // Tick counters grow over time, so the differences between two readings describe only the
        // 350 ms window.
        val deltaTotal = second.totalTicks - first.totalTicks
        val deltaIdle = second.idleTicks - first.idleTicks
        // No elapsed ticks means no usable window, so null is returned instead of dividing by
        // zero.
        if (deltaTotal <= 0L) return null
        val usage = (deltaTotal - deltaIdle) * 100.0 / deltaTotal
        // Rounds to two decimals: 33.3333 becomes 3333.333, rint gives 3333, and dividing gives
        // 33.33.
        return (usage.coerceIn(0.0, 100.0) * 100.0).let { Math.rint(it) / 100.0 }
    }

    private data class CpuStatSample(val idleTicks: Long, val totalTicks: Long)

    private fun readProcStatCpuSample(): CpuStatSample? {
        return try {
            File("/proc/stat").bufferedReader().use { reader ->
                val line = reader.readLine() ?: return null
                // Only the aggregate "cpu " line, the first in /proc/stat, is used; per-core lines
                // are never read.
                if (!line.startsWith("cpu ")) return null
                val parts = line.trim().split(Regex("\\s+"))
                // Non-numeric fields are dropped, so parsing does not fail on them.
                val values = parts.drop(1).mapNotNull { it.toLongOrNull() }
                if (values.size < 4) return null
                // Idle is the fourth field plus the fifth (iowait) when present. For "cpu 100 0 50
                // 800 20", idle is 820 and total is 970.
                val idle = values[3] + if (values.size > 4) values[4] else 0L
                val total = values.sum()
                CpuStatSample(idleTicks = idle, totalTicks = total)
            }
        } catch (e: Exception) {
            Log.w(TAG, "readProcStatCpuSample failed", e)
            null
        }
    }

    private data class NetworkSnapshot(
        val networkType: String,
        val online: Boolean
    )

    companion object {
        private const val TAG = "DeviceSnapshotManager"
        private const val PREFS_NAME = "device_snapshot_prefs"
        private const val KEY_LAST_SNAPSHOT_SUCCESS_AT_MS = "last_snapshot_success_at_ms"
        private const val PREF_VOLUME_SNAPSHOT_PERCENT = "volume_snapshot_percent"
        private const val PREF_VOLUME_SNAPSHOT_STREAM_INDEX = "volume_snapshot_stream_index"
        private const val WORK_NAME = "device_snapshot_periodic_work"
        /**
         * 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        private const val SNAPSHOT_INTERVAL_MS: Long = 24L * 60L * 60L * 1000L
        private const val ORIENTATION_DEBOUNCE_MS: Long = 500L
        @Volatile
        private var sharedInstance: DeviceSnapshotManager? = null

        fun getInstance(context: Context): DeviceSnapshotManager {
            // Double-checked locking. The @Volatile field lets the unlocked first read see a fully
            // built instance, and the second check inside the lock stops two threads from each
            // creating one.
            return sharedInstance ?: synchronized(this) {
                // The application context is stored, so the singleton never holds on to an
                // Activity passed in by a caller.
                sharedInstance ?: DeviceSnapshotManager(context.applicationContext).also {
                    sharedInstance = it
                }
            }
        }

        fun enqueuePeriodicWork(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequest.Builder(SnapshotWorker::class.java, 24, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            // With KEEP, if work under this name is already scheduled, the existing schedule stays
            // and this request is dropped, so repeated calls do not restart the 24 h period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        private const val CPU_SAMPLE_INTERVAL_MS = 350L
    }
}
