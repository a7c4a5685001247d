/*
 * Registers this device with the CMS and tracks its pairing state. A check runs in checkJob: a
 * known device's data goes to the offline cache and device_prefs, an unknown one gets a fresh
 * random code sent as a pairing request, and an unreachable CMS falls back to cached data. While a
 * code is shown, pollingJob resends the request and re-checks every ten seconds until a PAIRED
 * result passes through applyDeviceData, which ends the polling. Screens follow progress through
 * the settable callbacks, and the remaining methods read device facts for other callers.
 */
package me.selvenia.nsignage.manager.device

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.provider.Settings
import android.view.Display
import com.obvetia.display.manager.Device
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.selvenia.nsignage.manager.content.OfflineCacheManager
import me.selvenia.nsignage.model.data.DeviceCheckFailedException
import me.selvenia.nsignage.model.data.DeviceData
import me.selvenia.nsignage.model.data.DeviceGroup
import me.selvenia.nsignage.model.data.DeviceInfoRequest
import me.selvenia.nsignage.model.repository.DeviceRepository

/**
 * Checks the device with the CMS by its serial number, asks for pairing with a new code when the
 * CMS does not know it, re-sends the pairing request and checks again until the CMS reports it
 * PAIRED, and keeps the device's data in device_prefs and the offline cache.
 */
class DevicePairingManager private constructor(private val context: Context) {

    private val repository = DeviceRepository()
    private val offlineCache = OfflineCacheManager.getInstance(context)
    private val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
    /**
     * The SupervisorJob keeps one failed check or poll from cancelling the scope's other
     * coroutines; cleanup cancels the jobs but not the scope, so checks can start again
     * afterwards.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Each job field holds at most one running coroutine of its kind, enforced by the isActive
     * tests before launching.
     */
    private var checkJob: Job? = null
    private var pollingJob: Job? = null

    private var onPairingUiHidden: (() -> Unit)? = null
    private var onStatusMessageChanged: ((String) -> Unit)? = null
    private var onPairingCodeGenerated: ((String) -> Unit)? = null
    private var onErrorOccurred: ((String) -> Unit)? = null
    private var onPairingSuccessHTTP: (() -> Unit)? = null
    private var onDeviceInfoSaved: (() -> Unit)? = null

    /** The stored pairing code while the device is not paired; null once it is. */
    val activePairingCode: String?
        get() = prefs.getString("pair_code", null)
            ?.takeIf { it.isNotEmpty() && prefs.getString("status", "") != "PAIRED" }

    /**
     * Each setter replaces the previous listener; the callbacks are invoked from the scope's IO
     * threads, not the main thread.
     */
    fun setOnPairingUiHidden(callback: () -> Unit) { onPairingUiHidden = callback }
    fun setOnStatusMessageChanged(callback: (String) -> Unit) { onStatusMessageChanged = callback }
    fun setOnPairingCodeGenerated(callback: (String) -> Unit) { onPairingCodeGenerated = callback }
    fun setOnErrorOccurred(callback: (String) -> Unit) { onErrorOccurred = callback }
    fun setOnPairingSuccessHTTP(callback: () -> Unit) { onPairingSuccessHTTP = callback }
    fun setOnDeviceInfoSaved(callback: () -> Unit) { onDeviceInfoSaved = callback }

    /** Drops the screen's callbacks; the application's onDeviceInfoSaved stays. */
    fun detachUiCallbacks() {
        onPairingUiHidden = null
        onStatusMessageChanged = null
        onPairingCodeGenerated = null
        onErrorOccurred = null
        onPairingSuccessHTTP = null
    }

    /** Starts a device check unless one is running. */
    fun requestHandleDeviceStatus(context: Context) {
        // A request that arrives while a check is still running is dropped, not queued.
        if (checkJob?.isActive == true) return
        checkJob = scope.launch { handleDeviceStatus() }
    }

    private suspend fun handleDeviceStatus() {
        val serialNo = getSerialNumber()
        onStatusMessageChanged?.invoke("Checking device status...")
        // Only a DeviceCheckFailedException with code DEVICE_NOT_FOUND leads to a new pairing
        // request; any other failure is treated as the CMS being unreachable.
        repository.checkDeviceStatus(serialNo).fold(
            onSuccess = { applyDeviceData(it) },
            onFailure = { error ->
                if (error is DeviceCheckFailedException && error.error_code == "DEVICE_NOT_FOUND") {
                    requestPairing(serialNo)
                } else {
                    // The CMS is out of reach: a device known from an earlier check goes on offline.
                    offlineCache.loadDeviceDataFromCache()?.let { applyDeviceData(it) }
                        ?: onErrorOccurred?.invoke(error.message ?: "Device check failed")
                }
            }
        )
    }

    private fun applyDeviceData(data: DeviceData) {
        // Cache and prefs are both written before onDeviceInfoSaved, and commit writes prefs
        // synchronously, so the listener reads the new values.
        offlineCache.saveDeviceDataToCache(data)
        prefs.edit()
            .putInt("device_id", data.device_id)
            .putString("device_name", data.device_name)
            .putString("pair_code", data.pair_code)
            .putString("serial_no", data.serial_no)
            .putString("status", data.status)
            .putString("display_type", data.display_type)
            .putString("device_type", data.device_info.device_type)
            .commit()
        onDeviceInfoSaved?.invoke()
        // PAIRED ends polling and hides the pairing screen; otherwise a stored code is shown and
        // polled, and with no code a new pairing request is launched, since this function cannot
        // suspend.
        if (data.status == "PAIRED") {
            stopPolling()
            onPairingUiHidden?.invoke()
            onPairingSuccessHTTP?.invoke()
        } else if (data.pair_code.isNotEmpty()) {
            showPairingCode(data.pair_code)
        } else {
            scope.launch { requestPairing(data.serial_no) }
        }
    }

    private suspend fun requestPairing(serialNo: String) {
        // Six characters from a 32-character alphabet give 32^6, about 1.07 billion, possible
        // codes; the code is stored only after the CMS accepts the request.
        val code = (1..PAIR_CODE_LENGTH).map { PAIR_CODE_CHARS.random() }.joinToString("")
        repository.requestDevicePairing(code, deviceInfo(serialNo)).fold(
            onSuccess = {
                prefs.edit()
                    .putString("pair_code", code)
                    .putString("serial_no", serialNo)
                    .putString("status", "UNPAIRED")
                    .commit()
                showPairingCode(code)
            },
            onFailure = { onErrorOccurred?.invoke(it.message ?: "Pairing request failed") }
        )
    }

    private fun showPairingCode(code: String) {
        onPairingCodeGenerated?.invoke(code)
        // The callback fires for every code shown, but an active poll is kept and goes on
        // resending the code it started with.
        if (pollingJob?.isActive == true) return
        // Re-sends the pairing request and checks again until the CMS reports the device paired.
        pollingJob = scope.launch {
            while (isActive) {
                // The wait comes first, so the first resend is ten seconds after the code appears.
                delay(POLL_INTERVAL_MS)
                val serialNo = getSerialNumber()
                repository.resendPairingRequest(code, deviceInfo(serialNo))
                // Only a PAIRED status acts: applyDeviceData then calls stopPolling, which cancels
                // this loop from inside. Failed checks, other statuses and the unread resend
                // result leave the loop running.
                repository.checkDeviceStatus(serialNo).onSuccess { if (it.status == "PAIRED") applyDeviceData(it) }
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    fun cleanup() {
        stopPolling()
        checkJob?.cancel()
        detachUiCallbacks()
    }

    /**
     * device_type is "dual" when more than one display is attached, else "single"; a missing MAC
     * is sent as an empty string.
     */
    private fun deviceInfo(serialNo: String) = DeviceInfoRequest(
        model = Build.MODEL,
        serial_no = serialNo,
        device_type = if ((context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays.size > 1) "dual" else "single",
        mac_address = getDeviceMacAddress().orEmpty()
    )

    /**
     * The library serial is used when it is non-blank; an exception, null or blank falls back to
     * ANDROID_ID, and to an empty string if that is null too.
     */
    private fun getSerialNumber(): String =
        runCatching { Device.getSerialNumber(context)?.trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /**
     * First IPv4 address of an interface that is up and not loopback; any exception while listing
     * interfaces gives null.
     */
    fun getDeviceIpAddress(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address }?.hostAddress
    }.getOrNull()

    /**
     * Unlike the IP lookup, the interface need not be up; bytes become two lowercase hex digits
     * joined by colons, so 0x0A, 0x1B gives "0a:1b".
     */
    fun getDeviceMacAddress(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().filter { !it.isLoopback }
            .firstNotNullOfOrNull { it.hardwareAddress?.takeIf { mac -> mac.isNotEmpty() } }
            ?.joinToString(":") { "%02x".format(it) }
    }.getOrNull()

    /** The device group of the device's zone, from the last device check. */
    fun getDeviceGroup(): List<DeviceGroup>? = offlineCache.loadDeviceDataFromCache()?.zone?.device_group

    /**
     * Null when there is no cached device data, zone or zone id.
     */
    fun getZoneId(): String? = offlineCache.loadDeviceDataFromCache()?.zone?.zone_id?.toString()

    /**
     * Only the first group is read; "Y" or "true" in any case counts, while null or any other
     * value gives false.
     */
    fun getIsVideoWallZone(): Boolean =
        getDeviceGroup()?.firstOrNull()?.isVideoWallZone.let { it.equals("Y", true) || it.equals("true", true) }

    /**
     * Physical pixel size of the default display's current mode; an empty map when that display is
     * not found.
     */
    fun getDeviceResolution(context: Context): Map<String, Int> {
        val mode = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)?.mode
            ?: return emptyMap()
        return mapOf("width" to mode.physicalWidth, "height" to mode.physicalHeight)
    }

    /**
     * Country of the first configured locale, or null when it names none.
     */
    fun getDeviceRegion(context: Context): String? =
        context.resources.configuration.locales[0].country.takeIf { it.isNotEmpty() }

    /** For example "+08:00", or "Z" at UTC. */
    fun getDeviceUtcOffset(): String = ZonedDateTime.now().offset.id

    companion object {
        private const val POLL_INTERVAL_MS = 10_000L
        private const val PAIR_CODE_LENGTH = 6
        private const val PAIR_CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        @Volatile
        private var instance: DevicePairingManager? = null

        /**
         * Double-checked locking on the volatile field creates one instance, bound to the
         * application context so no Activity is held.
         */
        fun getInstance(context: Context): DevicePairingManager =
            instance ?: synchronized(this) {
                instance ?: DevicePairingManager(context.applicationContext).also { instance = it }
            }
    }
}
