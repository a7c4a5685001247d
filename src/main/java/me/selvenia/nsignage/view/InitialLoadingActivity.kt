/*
 * Drives the startup screen, which shows one of three things: a saved device name, a pairing code,
 * or network and download status while pairing and the first content download run. It reads device
 * state from the "device_prefs" shared preferences and binds UI callbacks to pairing,
 * content-flow, socket and network singletons, so their events rewrite the code, status and
 * progress views. While the CMS is unreachable, a recovery controller keeps rechecking
 * reachability and device status. A scaling pass measures the centred logo, text and progress
 * group and shrinks it to fit the screen height. Callers ask the activity to close once through
 * finishFromContentReady.
 */
package me.selvenia.nsignage.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obvetia.display.manager.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.selvenia.nsignage.NSignageApplication
import me.selvenia.nsignage.R
import me.selvenia.nsignage.databinding.ActivityInitialloadingBinding
import me.selvenia.nsignage.manager.content.ContentFlowManager
import me.selvenia.nsignage.manager.content.FileManager
import me.selvenia.nsignage.manager.content.PlayableListManager
import me.selvenia.nsignage.manager.content.PlayableLoadingManager
import me.selvenia.nsignage.manager.device.DevicePairingManager
import me.selvenia.nsignage.manager.display.DeviceDisplayManager
import me.selvenia.nsignage.manager.logging.DeviceLoggingManager
import me.selvenia.nsignage.manager.network.LaunchRecoveryController
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.model.data.DisplayType
import me.selvenia.nsignage.model.data.NetworkReachability
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayableType
import me.selvenia.nsignage.model.data.ReachabilitySnapshot
import kotlin.math.ceil
import kotlin.math.max

/**
 * Unified activity for:
 * - App startup
 * - Device pairing
 * - Pairing code display
 * - Initial content download
 */
class InitialLoadingActivity : AppCompatActivity() {

    /**
     * Log tag used by every message this activity writes.
     */
    private val TAG = "InitialLoadingActivity"

    /**
     * Assigned in onCreate before any callback or scaling pass can read it.
     */
    private lateinit var binding: ActivityInitialloadingBinding
    /**
     * Each lateinit manager is a process-wide instance fetched in onCreate, before the
     * early-finish check, so onDestroy can still use them.
     */
    private lateinit var pairingManager: DevicePairingManager
    private lateinit var contentFlowManager: ContentFlowManager
    private lateinit var networkManager: NetworkManager
    private lateinit var fileManager: FileManager
    private lateinit var playableLoadingManager: PlayableLoadingManager
    private lateinit var playableListManager: PlayableListManager
    private lateinit var deviceDisplayManager: DeviceDisplayManager
    private lateinit var deviceLoggingManager: DeviceLoggingManager

    /**
     * Non-null only while a reachability retry loop is running; startLaunchRecovery and
     * stopLaunchRecovery replace and clear it.
     */
    private var launchRecoveryController: LaunchRecoveryController? = null
    /**
     * The network listeners are kept as fields so the same lambda instances can be removed again
     * in setupNetworkCallbacks and onDestroy.
     */
    private var cmsReadyListener: (() -> Unit)? = null
    private var cmsLostListener: (() -> Unit)? = null
    private var linkLostListener: (() -> Unit)? = null
    private var snapshotListener: ((ReachabilitySnapshot) -> Unit)? = null

    /**
     * Mirrors the "PAIRED" status in preferences; onResume re-reads it, and the pairing callbacks
     * and receiver refresh it.
     */
    private var isDevicePaired = false
    /**
     * True while a pairing code is on screen; status and network updates check it so they do not
     * replace the pairing prompt.
     */
    private var isShowingPairingCode = false
    /**
     * Marked volatile because the recovery controller's shouldStop lambda also reads this flag.
     */
    @Volatile
    private var hasNavigatedToMain = false

    /**
     * Re-entry guard for applyCenterGroupScaling, so the layout changes it makes cannot start a
     * nested pass.
     */
    private var isApplyingScale = false
    /**
     * Set while a scaling pass is posted, so bursts of layout changes collapse into one pass.
     */
    private var isScalePassScheduled = false
    /**
     * Starts at -1 so the first applyScaledDimensions call always differs by more than 0.01 and
     * applies every size.
     */
    private var lastAppliedScale = -1f
    /** The measured correction of the estimated scale, kept so later passes do not undo it. */
    private var fitCorrection = 1f

    /**
     * Builds the view, picks the first text to show from saved state, may finish at once, then
     * wires callbacks and starts layout scaling.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInitialloadingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Immersive mode is set again in onResume and on focus gain, because the bars can come
        // back after either event.
        hideSystemBars()

        // Initialize all managers
        pairingManager = DevicePairingManager.getInstance(this)
        // Every manager is fetched before the early-finish branch below, so onDestroy never
        // touches an uninitialised field.
        contentFlowManager = ContentFlowManager.getInstance(this)
        networkManager = NetworkManager.getInstance(this)
        fileManager = FileManager.getInstance(this)
        playableLoadingManager = PlayableLoadingManager.getInstance(this)
        playableListManager = PlayableListManager.getInstance(this)
        deviceDisplayManager = DeviceDisplayManager.getInstance(this)
        deviceLoggingManager = DeviceLoggingManager.getInstance(this)

        // A missing key and an empty string are treated the same way, because both fall back to
        // "".
        val sharedPref = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        val savedDeviceName = sharedPref.getString("device_name", "") ?: ""
        val savedStatus = sharedPref.getString("status", "") ?: ""

        // Show loading state
        binding.statusMessageTextView.text = "Initialising NSignage Player"
        // Only the exact value "PAIRED" counts as paired; any other stored status leaves the
        // device unpaired.
        isDevicePaired = savedStatus == "PAIRED"

        // A code kept from an earlier run is shown only when the CMS is reachable, because the
        // code is useless to an operator without a server.
        val persistedPairingCode = pairingManager.activePairingCode

        // Order of checks: a paired device with a name shows the name, a saved code with a ready
        // CMS shows the code, and otherwise the slot is blanked.
        if (isDevicePaired && savedDeviceName.isNotEmpty()) {
            binding.pairingCodeTextView.text = savedDeviceName
        } else if (persistedPairingCode != null && networkManager.isCmsReady()) {
            binding.pairingCodeTextView.text = persistedPairingCode
            isShowingPairingCode = true
        } else {
            binding.pairingCodeTextView.text = ""
            // A saved code with no CMS means pairing is pending but cannot finish, so the status
            // line reports the network problem.
            if (persistedPairingCode != null && !networkManager.isCmsReady()) {
                binding.statusMessageTextView.text = "No network. Please check device network connection"
            }
        }

        // Both flags are one-shot requests that onResume reads and then clears.
        val forceContentRefresh = sharedPref.getBoolean("force_content_refresh", false)
        val displayOffSleepMode = sharedPref.getBoolean("display_off_sleep_mode", false)

        // Opened above an existing task: leave the running playback untouched.
        if (isDevicePaired && !forceContentRefresh && !displayOffSleepMode && !isTaskRoot) {
            Log.d(TAG, "Opened above existing playback — finishing without interrupting MainActivity")
            finish()
            return
        }

        // Setup from here on runs only when the activity stays open.
        setVersionText()

        setupPairingCallbacks()
        setupContentFlowCallbacks()
        setupNetworkCallbacks()
        setupSocketCallbacks()
        // Zeroes the stored program, playlist, content and template ids and marks the status STOP,
        // since nothing plays while this screen is up.
        resetCurrentPlaybackContext()
        // Repeats the earlier code check so this prompt wins over any status text the callbacks
        // may have set just above.
        if (persistedPairingCode != null && networkManager.isCmsReady()) {
            binding.statusMessageTextView.text = "Please enter the pairing code on CMS dashboard"
        }

        // Send STOP transition message on app start
        if (isDevicePaired) {
            // A synthetic playable with zero durations and program id, used only to carry a "Stop"
            // transition over the socket.
            val stopPlayable = Playable(
                id = "stop_initial",
                displayType = DisplayType.MAIN,
                programId = 0,
                duration = 0, interval = 0,
                playableType = PlayableType.SIMPLE_CONTENT,
                programType = "stop"
            )
            (application as NSignageApplication).socketManager?.sendTransitionMessage(stopPlayable, "Stop")
            Log.d(TAG, "Sent STOP transition message on app start")
        }

        // Registers the layout listeners that size the centre group; the first scaling pass waits
        // for the first layout.
        setupResponsiveLayout()
    }

    /**
     * Re-reads pairing and flag state each time the screen returns, then decides whether to close,
     * refresh, sleep or resolve device status.
     */
    override fun onResume() {
        super.onResume()
        hideSystemBars()
        
        val app = application as NSignageApplication
        val sharedPref = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        // Pairing may have changed while the activity was paused, so the field is refreshed from
        // preferences.
        isDevicePaired = sharedPref.getString("status", "") == "PAIRED"
        val forceContentRefresh = sharedPref.getBoolean("force_content_refresh", false)

        val displayOffSleepMode = sharedPref.getBoolean("display_off_sleep_mode", false)
        Log.d(
            TAG,
            "onResume isTaskRoot=$isTaskRoot paired=$isDevicePaired forceRefresh=$forceContentRefresh displayOffSleep=$displayOffSleepMode"
        )

        // The hasNavigatedToMain check makes this early finish happen at most once, and marking it
        // also stops any recovery loop through shouldStop.
        if (isDevicePaired && !forceContentRefresh && !displayOffSleepMode && !isTaskRoot && !hasNavigatedToMain) {
            Log.d(TAG, "Resumed above existing playback — finishing to return to MainActivity")
            hasNavigatedToMain = true
            finish()
            return
        }

        // Registering here lets the application reach this instance, for example to call
        // requestContentRefresh or finishFromContentReady.
        app.setCurrentActivity(this)
        app.registerLoadingActivity(this)

        // Re-bind content flow callbacks to this instance
        setupContentFlowCallbacks()

        // Each flag is cleared as soon as it is read, so the request is honoured on one resume
        // only.
        if (forceContentRefresh) {
            Log.d(TAG, "Force content refresh requested")
            sharedPref.edit().putBoolean("force_content_refresh", false).apply()
            setupContentFlowCallbacks()
            startContentDownload(forceOnline = true)
        } else if (displayOffSleepMode) {
            // In sleep mode the screen stays idle: no status request, no download and no recovery
            // loop.
            Log.d(TAG, "Display off sleep mode - staying in InitialLoadingActivity without content download")
            sharedPref.edit().putBoolean("display_off_sleep_mode", false).apply()
        } else {
            // Trigger device status handling
            handleDeviceStatus()
            // startLaunchRecovery returns at once when the CMS is already reachable.
            startLaunchRecovery()
        }

        // The receiver is not exported on API 33 and later, so only broadcasts from this app's own
        // package reach it.
        val filter = IntentFilter("PAIRING_SUCCESS")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pairingSuccessReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(pairingSuccessReceiver, filter)
        }

    }

    /**
     * Immersive mode can be lost when a dialog or the system takes focus, so it is applied again
     * on every focus gain.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemBars()
        }
    }

    /**
     * The application forgets this activity as current only if it is still the registered one.
     */
    override fun onPause() {
        (application as NSignageApplication).clearCurrentActivityIf(this)
        super.onPause()
    }

    /**
     * Stops the retry loop and removes the network listeners before teardown, so no later callback
     * touches this destroyed instance.
     */
    override fun onDestroy() {
        stopLaunchRecovery()
        cmsReadyListener?.let { networkManager.removeCmsReadyListener(it) }
        cmsLostListener?.let { networkManager.removeCmsLostListener(it) }
        linkLostListener?.let { networkManager.removeLinkLostListener(it) }
        snapshotListener?.let { networkManager.removeSnapshotListener(it) }
        super.onDestroy()

        val app = application as NSignageApplication
        app.clearCurrentActivityIf(this)
        app.unregisterLoadingActivity(this)
        // Detaching the pairing UI callbacks keeps a destroyed instance from receiving code or
        // status updates.
        pairingManager.detachUiCallbacks()

        // Unregister pairing receiver
        try { unregisterReceiver(pairingSuccessReceiver) } catch (e: Exception) {}

        // Uses a fresh scope rather than lifecycleScope, which is cancelled on destroy, so the
        // close event can still be logged after the activity is gone.
        CoroutineScope(Dispatchers.IO).launch {
            deviceLoggingManager.logEvent(
                Device.getSerialNumber(this@InitialLoadingActivity),
                "APP_CLOSE",
                "SYSTEM",
                "Loading Screen Closed"
            )
        }
    }

    // ---------------------------------------------------
    // PAIRING CALLBACKS
    // ---------------------------------------------------
    private fun setupPairingCallbacks() {
        // Pairing-code UI hidden by the manager clears both the flag and the code text.
        pairingManager.setOnPairingUiHidden {
            hidePairingCode()
        }

        // Status text from the pairing manager may arrive off the main thread, so each update is
        // posted to the UI thread.
        pairingManager.setOnStatusMessageChanged { message ->
            runOnUiThread {
                // Don't overwrite the pairing prompt with "Server reachable" updates
                if (!isShowingPairingCode || !message.startsWith("Server reachable")) {
                    binding.statusMessageTextView.text = message
                }
            }
        }

        // A code can arrive after pairing finished elsewhere, so the stored status is checked
        // before the code is shown.
        pairingManager.setOnPairingCodeGenerated { code ->
            // Check if device is already paired before showing pairing code
            val sharedPref = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
            val currentStatus = sharedPref.getString("status", "")
            
            if (currentStatus == "PAIRED") {
                // Device is already paired, don't show pairing code
                Log.d(TAG, "Device already paired, ignoring pairing code generation")
                return@setOnPairingCodeGenerated
            }
            isShowingPairingCode = true
            isDevicePaired = false
            showPairingCodeScreen(code)
        }

        pairingManager.setOnErrorOccurred { error ->
            showError(error)
        }

        // Status is re-read from preferences because the HTTP success path stores it there; the
        // download starts only if no pairing code is shown or pending.
        pairingManager.setOnPairingSuccessHTTP {
            val sharedPref = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
            val status = sharedPref.getString("status", "")
            isDevicePaired = (status == "PAIRED")
            // With an active code, the code screen keeps priority and the download is left for a
            // later trigger.
            if (!isShowingPairingCode && pairingManager.activePairingCode == null) {
                // Pairing succeeded; show device name and start content download
                if (isDevicePaired) {
                    runOnUiThread {
                        binding.pairingCodeTextView.text = sharedPref.getString("device_name", "Unknown Device") ?: "Unknown Device"
                    }
                }
                startContentDownload()
            }
        }
    }

    // ---------------------------------------------------
    // SOCKET CALLBACKS
    // ---------------------------------------------------
    private fun setupSocketCallbacks() {
        (application as NSignageApplication).socketManager?.apply {
            // Socket failures go straight to the status line, even over the pairing prompt.
            onConnectionFailed = { error ->
                Log.e(TAG, "Socket connection failed: $error")
                runOnUiThread {
                    binding.statusMessageTextView.text = "Connection failed: $error"
                }
            }
        }
    }

    // ---------------------------------------------------
    // CONTENT FLOW CALLBACKS
    // ---------------------------------------------------
    private fun setupContentFlowCallbacks() {
        // Reassigns plain properties, so each call replaces the previous handlers; that is why the
        // activity calls it again whenever it needs the callbacks pointed at itself.
        contentFlowManager.onStatusMessageChanged = { message ->
            runOnUiThread {
                if (!isShowingPairingCode) {
                    binding.statusMessageTextView.text = message
                }
            }
        }

        // Shows the progress views while downloading or retrying and hides them otherwise. That
        // visibility change also triggers a new scaling pass.
        contentFlowManager.onDownloadProgress = { progress ->
            runOnUiThread {
                if (progress.isDownloading || progress.isRetrying) {
                    binding.downloadProgressBar.visibility = View.VISIBLE
                    binding.downloadDetailsTextView.visibility = View.VISIBLE

                    // A retry has no fraction to show, so the bar switches to indeterminate mode
                    // and the text shows the retry message.
                    if (progress.isRetrying) {
                        // Show retry state with indeterminate progress
                        binding.downloadProgressBar.isIndeterminate = true
                        binding.downloadDetailsTextView.text = progress.retryMessage
                    } else {
                        // Show normal download progress
                        binding.downloadProgressBar.isIndeterminate = false
                        binding.downloadProgressBar.progress = progress.overallProgress

                        // With index 3 of 10 the text reads "File 3/10: <name>". Index 0 with 10
                        // files reads "10 files found", and zero files leaves it empty.
                        val detailsText = if (progress.totalFiles > 0 && progress.currentFileIndex > 0) {
                            "File ${progress.currentFileIndex}/${progress.totalFiles}: ${progress.currentFileName}"
                        } else if (progress.totalFiles > 0) {
                            "${progress.totalFiles} files found"
                        } else {
                            ""
                        }

                        binding.downloadDetailsTextView.text = detailsText
                    }
                } else {
                    binding.downloadProgressBar.visibility = View.GONE
                    binding.downloadDetailsTextView.visibility = View.GONE
                }
            }
        }

        // While pairing is shown or a code is pending, the empty-content result is ignored so the
        // code screen stays.
        contentFlowManager.onNoContentAvailable = onNoContentAvailable@{
            if (isShowingPairingCode || pairingManager.activePairingCode != null) {
                return@onNoContentAvailable
            }
            
            // Clears stored playback ids because there is nothing to play.
            resetCurrentPlaybackContext()
            runOnUiThread {
                binding.downloadProgressBar.visibility = View.GONE
                binding.downloadDetailsTextView.visibility = View.GONE

                // Restores the device name in the code slot if one was saved.
                val sharedPref = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
                val savedDeviceName = sharedPref.getString("device_name", "") ?: ""
                if (savedDeviceName.isNotEmpty()) {
                    binding.pairingCodeTextView.text = savedDeviceName
                }

                // Only blank or startup placeholder text is replaced, so a more specific message
                // such as an error stays visible.
                val currentMessage = binding.statusMessageTextView.text
                val isPlaceholderMessage = currentMessage.isNullOrBlank() ||
                    currentMessage == "Initialising NSignage Player" ||
                    currentMessage == "Preparing download..."
                if (!isPlaceholderMessage) {
                    return@runOnUiThread
                }

                binding.statusMessageTextView.text =
                    "No programs assigned. Waiting for content..."
            }
        }

        // Hides the progress views before showing the error, so a stale bar is not left next to
        // the message.
        contentFlowManager.onErrorOccurred = { error ->
            runOnUiThread {
                binding.downloadProgressBar.visibility = View.GONE
                binding.downloadDetailsTextView.visibility = View.GONE
            }
            showError(error)
        }
    }

    // ---------------------------------------------------
    // NETWORK CALLBACKS
    // ---------------------------------------------------
    private fun setupNetworkCallbacks() {
        // Removes any listeners from an earlier call first, so the network manager never holds two
        // sets from this activity.
        cmsReadyListener?.let { networkManager.removeCmsReadyListener(it) }
        cmsLostListener?.let { networkManager.removeCmsLostListener(it) }
        linkLostListener?.let { networkManager.removeLinkLostListener(it) }
        snapshotListener?.let { networkManager.removeSnapshotListener(it) }

        // Once the server is reachable, the retry loop is no longer needed; device status is
        // requested again, and a paired device fetches fresh content online.
        cmsReadyListener = {
            Log.d(TAG, "CMS reachable")
            stopLaunchRecovery()
            updateLoadingNetworkUi()
            pairingManager.requestHandleDeviceStatus(this)
            if (isDevicePaired) {
                startContentDownload(forceOnline = true)
            }
        }

        // An unpaired device without a code falls back to the no-network screen. A paired one says
        // cached content is in use. Nothing changes while a code is shown.
        cmsLostListener = {
            Log.d(TAG, "CMS unreachable")
            updateLoadingNetworkUi()
            if (!isShowingPairingCode && !isDevicePaired) {
                showNoNetworkUnpaired()
            } else if (isDevicePaired && !isShowingPairingCode) {
                runOnUiThread {
                    binding.statusMessageTextView.text = "Network offline. Using cached content..."
                }
            }
        }

        // Loss of the network link is handled the same way as losing the CMS.
        linkLostListener = {
            Log.d(TAG, "Network link lost")
            updateLoadingNetworkUi()
            if (!isShowingPairingCode && !isDevicePaired) {
                showNoNetworkUnpaired()
            } else if (isDevicePaired && !isShowingPairingCode) {
                runOnUiThread {
                    binding.statusMessageTextView.text = "Network offline. Using cached content..."
                }
            }
        }

        // Any reachability snapshot change only refreshes the status text.
        snapshotListener = { _ ->
            updateLoadingNetworkUi()
        }

        // The non-null assertions hold because all four fields were assigned just above.
        networkManager.addCmsReadyListener(cmsReadyListener!!)
        networkManager.addCmsLostListener(cmsLostListener!!)
        networkManager.addLinkLostListener(linkLostListener!!)
        networkManager.addSnapshotListener(snapshotListener!!)
    }

    /**
     * Starts a retry loop only when the CMS is not reachable, and stops any earlier loop first so
     * only one runs.
     */
    private fun startLaunchRecovery() {
        if (networkManager.isCmsReady()) return
        launchRecoveryController?.stop()
        // The loop stops itself once the CMS is reachable or the activity has handed off to
        // playback. Each retry re-probes reachability and re-requests device status.
        launchRecoveryController = LaunchRecoveryController(
            scope = lifecycleScope,
            shouldStop = { networkManager.isCmsReady() || hasNavigatedToMain },
            onRetry = {
                networkManager.refreshReachability("launch_recovery")
                pairingManager.requestHandleDeviceStatus(this)
            }
        ).also { it.start() }
    }

    /**
     * Safe to call repeatedly; a null controller makes it a no-op.
     */
    private fun stopLaunchRecovery() {
        launchRecoveryController?.stop()
        launchRecoveryController = null
    }

    /**
     * Maps the current reachability to a status line, unless a pairing code is shown or the line
     * holds a message that should survive network changes.
     */
    private fun updateLoadingNetworkUi() {
        if (isShowingPairingCode) return

        runOnUiThread {
            // Checked again on the UI thread because a pairing code may have appeared between
            // posting and running.
            if (isShowingPairingCode) return@runOnUiThread

            val currentMessage = binding.statusMessageTextView.text?.toString() ?: ""
            // Error, download, cached-content, no-programs and paired messages carry more useful
            // information than generic reachability, so they are left in place.
            if (currentMessage.startsWith("Error:") ||
                currentMessage.contains("download", ignoreCase = true) ||
                currentMessage.contains("cached", ignoreCase = true) ||
                currentMessage == "No programs assigned. Waiting for content..." ||
                currentMessage == "Content cached. Waiting for schedule..." ||
                currentMessage == "Device paired successfully"
            ) {
                return@runOnUiThread
            }

            binding.statusMessageTextView.text = when (networkManager.snapshot.reachability) {
                NetworkReachability.NONE ->
                    "No network. Please check device network connection"
                NetworkReachability.LOCAL_ONLY ->
                    "Network connected. Waiting for server..."
                // When the CMS is ready, the existing text is kept, because other callbacks supply
                // the message for that state.
                NetworkReachability.CMS_READY -> currentMessage
            }
        }
    }

    // ---------------------------------------------------
    // ACTIONS
    // ---------------------------------------------------
    private fun startContentDownload(forceOnline: Boolean = false) {
        stopLaunchRecovery()
        setupContentFlowCallbacks()
        // Runs in lifecycleScope, so the flow is cancelled if the activity is destroyed.
        contentFlowManager.startContentDownloadFlow(
            scope = lifecycleScope,
            onComplete = { hasContent ->
                runOnUiThread {
                    binding.downloadProgressBar.visibility = View.GONE
                    binding.downloadDetailsTextView.visibility = View.GONE
                }

                if (hasContent) {
                    Log.d(TAG, "Content download completed successfully")
                } else {
                    Log.d(TAG, "Content download completed but no content available")
                }
            },
            forceOnline = forceOnline
        )
    }

    /**
     * The pairing manager receives this activity as its context for the status request.
     */
    private fun handleDeviceStatus() {
        pairingManager.requestHandleDeviceStatus(this)
    }

    /**
     * The flag is cleared at once, and the text is cleared on the UI thread.
     */
    private fun hidePairingCode() {
        isShowingPairingCode = false
        runOnUiThread { binding.pairingCodeTextView.text = "" }
    }

    /**
     * Clearing the pairing flag first lets updateLoadingNetworkUi write the no-network text
     * instead of returning early.
     */
    private fun showNoNetworkUnpaired() {
        hidePairingCode()
        updateLoadingNetworkUi()
    }

    /**
     * The flags are set before posting, so status updates arriving before the post runs already
     * respect the pairing prompt.
     */
    private fun showPairingCodeScreen(pairingCode: String) {
        Log.d(TAG, "Show pairing code: $pairingCode")
        isShowingPairingCode = true
        isDevicePaired = false
        runOnUiThread {
            binding.pairingCodeTextView.text = pairingCode
            binding.statusMessageTextView.text = "Please enter the pairing code on CMS dashboard"
            Log.d(TAG, "Pairing code displayed in TextView: $pairingCode")
        }
    }

    /**
     * The "Error:" prefix also tells updateLoadingNetworkUi to keep this message.
     */
    private fun showError(message: String) {
        Log.e(TAG, "Error: $message")
        runOnUiThread { binding.statusMessageTextView.text = "Error: $message" }
    }

    /**
     * On API 30 and later, the bars are hidden through the insets controller and come back briefly
     * on swipe; older versions use the deprecated immersive-sticky flags.
     */
    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val c = window.insetsController
            c?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            c?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    /**
     * Scales the center group (logo, pairing text, status, progress) to fit the screen
     * height while keeping their relative spacing from the XML layout.
     * Components keep their original sizes unless the content is too tall for the screen.
     */
    private fun setupResponsiveLayout() {
        // A one-shot listener that removes itself, so the first scaling pass runs once the host
        // has a real height.
        binding.centerContainerHost.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    binding.centerContainerHost.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)
                    scheduleCenterGroupScaling()
                }
            }
        )

        // Re-scale when content size changes (e.g. progress bar visibility).
        binding.centerContainer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            scheduleCenterGroupScaling()
        }
    }

    /**
     * Merges repeated requests into one posted pass, and ignores requests made while a pass is
     * applying sizes.
     */
    private fun scheduleCenterGroupScaling() {
        if (isScalePassScheduled || isApplyingScale) return
        isScalePassScheduled = true
        // The flag is cleared before applying, so layout changes caused by this pass can schedule
        // a later one.
        binding.centerContainer.post {
            isScalePassScheduled = false
            applyCenterGroupScaling()
        }
    }

    /**
     * Fits the estimated design height into the padded host height, applies that scale, then
     * checks the laid-out height and corrects if it still overflows.
     */
    private fun applyCenterGroupScaling() {
        if (isApplyingScale) return
        // The finally block clears the guard even on the early returns for unmeasured heights.
        isApplyingScale = true
        try {
            val host = binding.centerContainerHost
            val hostHeight = host.height
            if (hostHeight <= 0) return

            val designHeight = estimateDesignContentHeightPx()
            if (designHeight <= 0f) return

            // The inset is the larger of the dimension and 5% of the host height; on a 1080 px
            // host 5% is 54 px, so any dimension below 54 px gives way to it.
            val verticalInset = max(
                resources.getDimensionPixelSize(R.dimen.initial_loading_vertical_inset),
                (hostHeight * 0.05f).toInt()
            )
            host.setPadding(
                0,
                verticalInset,
                0,
                verticalInset
            )

            // Subtracts top and bottom padding, so 1080 px with 54 px insets leaves 972 px.
            val availableHeight = hostHeight - verticalInset * 2
            // With 972 px available and an estimated 1200 px design, the scale is 0.81 × 0.92 ≈
            // 0.745; coercing to at most 1 means the group never grows past its XML sizes. The
            // correction that an earlier pass measured stays applied.
            val fitScale = (availableHeight / designHeight) * FIT_SAFETY_FACTOR
            val scale = fitScale.coerceAtMost(1f) * fitCorrection

            applyScaledDimensions(scale)

            // Second pass after layout to catch wrapped text / dynamic visibility.
            binding.centerContainer.post {
                val contentHeight = binding.centerContainer.height
                if (contentHeight > availableHeight && availableHeight > 0) {
                    // If content measures 1050 px against 972 px at scale 0.745, the corrected
                    // scale is 0.745 × (972 / 1050) × 0.92 ≈ 0.634, and fitCorrection is
                    // multiplied by about 0.852.
                    val correctedScale = (scale * (availableHeight.toFloat() / contentHeight.toFloat())) *
                        FIT_SAFETY_FACTOR
                    fitCorrection *= correctedScale / scale
                    applyScaledDimensions(correctedScale)
                }
            }
        } finally {
            isApplyingScale = false
        }
    }

    /**
     * Applies one scale to logo height, text sizes, margins and bar width. Changes under 0.01 only
     * refresh the code slot; for example, 0.745 after 0.75 skips resizing.
     */
    private fun applyScaledDimensions(scale: Float) {
        if (kotlin.math.abs(scale - lastAppliedScale) < 0.01f) {
            updatePairingCodeSlot(scale)
            return
        }
        lastAppliedScale = scale
        // Text sizes are set in sp, so pixel dimensions are divided by scaledDensity; 48 px at
        // scaledDensity 2 and scale 0.5 gives 12 sp.
        val density = resources.displayMetrics.scaledDensity

        fun dimenPx(id: Int): Float = resources.getDimension(id) * scale
        fun dimenSp(id: Int): Float = (resources.getDimension(id) / density) * scale

        // Layout params are assigned back to each view so the new size takes effect on the next
        // layout.
        binding.logoImageView.layoutParams = (binding.logoImageView.layoutParams as LinearLayout.LayoutParams).apply {
            height = dimenPx(R.dimen.initial_loading_logo_height).toInt()
        }

        binding.pairingCodeTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            dimenSp(R.dimen.initial_loading_code_text_size)
        )
        (binding.pairingCodeTextView.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = dimenPx(R.dimen.initial_loading_code_margin_top).toInt()
        }.also { binding.pairingCodeTextView.layoutParams = it }

        (binding.statusMessageTextView.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = dimenPx(R.dimen.initial_loading_status_margin_top).toInt()
        }.also { binding.statusMessageTextView.layoutParams = it }

        binding.statusMessageTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            dimenSp(R.dimen.initial_loading_status_text_size)
        )

        (binding.downloadProgressBar.layoutParams as LinearLayout.LayoutParams).apply {
            width = dimenPx(R.dimen.initial_loading_progress_width).toInt()
            topMargin = dimenPx(R.dimen.initial_loading_progress_margin_top).toInt()
        }.also { binding.downloadProgressBar.layoutParams = it }

        (binding.downloadDetailsTextView.layoutParams as LinearLayout.LayoutParams).apply {
            topMargin = dimenPx(R.dimen.initial_loading_details_margin_top).toInt()
        }.also { binding.downloadDetailsTextView.layoutParams = it }

        binding.downloadDetailsTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            dimenSp(R.dimen.initial_loading_details_text_size)
        )

        // The code slot depends on the new text size, so it is recomputed after every resize.
        updatePairingCodeSlot(scale)
    }

    /**
     * Reserves enough height for a two-line pairing code block so later text changes
     * do not shift the center layout.
     */
    private fun updatePairingCodeSlot(scale: Float) {
        // Uses the real container width when measured, or an estimated width otherwise.
        val minHeight = estimatePairingCodeBlockHeightPx(scale, pairingCodeTextWidthPx())
        // An unchanged slot requests no layout, so this pass cannot re-trigger itself.
        if (binding.pairingCodeTextView.minimumHeight == minHeight) return
        // WRAP_CONTENT with a minimum height lets the view grow for taller text but never shrink
        // below two lines.
        binding.pairingCodeTextView.minimumHeight = minHeight
        (binding.pairingCodeTextView.layoutParams as LinearLayout.LayoutParams).apply {
            height = LinearLayout.LayoutParams.WRAP_CONTENT
        }.also { binding.pairingCodeTextView.layoutParams = it }
    }

    /**
     * Before the container has been measured, the host width minus 48 dp is used; at density 2 on
     * a 1920 px host that is 1824 px, and it never goes below zero.
     */
    private fun pairingCodeTextWidthPx(): Int {
        val containerWidth = binding.centerContainer.width
        if (containerWidth > 0) return containerWidth

        val horizontalPaddingPx = (resources.displayMetrics.density * HORIZONTAL_PADDING_DP).toInt()
        return (binding.centerContainerHost.width - horizontalPaddingPx).coerceAtLeast(0)
    }

    /**
     * Returns the pixel height of a two-line block at the scaled code text size, or a rough 2.4 ×
     * text size when no width is known (40 px text gives 96 px).
     */
    private fun estimatePairingCodeBlockHeightPx(scale: Float, widthPx: Int): Int {
        val codeTextSizePx = resources.getDimension(R.dimen.initial_loading_code_text_size) * scale
        if (widthPx <= 0) {
            return ceil(codeTextSizePx * 2.4f).toInt()
        }

        // Copies the view's paint so font and style match, and changes only the size.
        val paint = TextPaint(binding.pairingCodeTextView.paint).apply {
            textSize = codeTextSizePx
        }
        // Builds two lines of "Mg", whose letters reach both ascender and descender height, so any
        // real code at this size fits.
        val worstCaseText = buildString {
            repeat(PAIRING_CODE_MAX_LINES) {
                if (it > 0) append('\n')
                append("Mg")
            }
        }
        // Lays the sample out with the view's own alignment, font padding and line spacing, so the
        // measured height matches how the view draws two lines.
        val layout = StaticLayout.Builder
            .obtain(worstCaseText, 0, worstCaseText.length, paint, widthPx)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(binding.pairingCodeTextView.includeFontPadding)
            .setLineSpacing(
                binding.pairingCodeTextView.lineSpacingExtra,
                binding.pairingCodeTextView.lineSpacingMultiplier
            )
            .setMaxLines(PAIRING_CODE_MAX_LINES)
            .build()
        return layout.height
    }

    /**
     * Adds up the unscaled heights of the group as the XML defines it; status text is counted as
     * 1.5 × its size and details text as 1.2 ×.
     */
    private fun estimateDesignContentHeightPx(): Float {
        var height = 0f
        height += resources.getDimension(R.dimen.initial_loading_logo_height)
        height += resources.getDimension(R.dimen.initial_loading_code_margin_top)
        // Passing width 0 uses the 2.4 × text-size estimate, since this runs before the widths
        // matter.
        height += estimatePairingCodeBlockHeightPx(1f, 0)
        height += resources.getDimension(R.dimen.initial_loading_status_margin_top)
        height += resources.getDimension(R.dimen.initial_loading_status_text_size) * 1.5f
        // Progress rows count only while the bar is visible; the bar itself is estimated at 8 dp.
        if (binding.downloadProgressBar.visibility == View.VISIBLE) {
            height += resources.getDimension(R.dimen.initial_loading_progress_margin_top)
            height += resources.displayMetrics.density * 8f
            height += resources.getDimension(R.dimen.initial_loading_details_margin_top)
            height += resources.getDimension(R.dimen.initial_loading_details_text_size) * 1.2f
        }
        return height
    }

    /**
     * Shows the package version name, or just the bare label if the lookup fails.
     */
    private fun setVersionText() {
        try {
            val versionName =
                packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            binding.versionTextView.text = "NSignage $versionName"
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get app version", e)
            binding.versionTextView.text = "NSignage"
        }
    }

    /**
     * Public method to request content refresh.
     * Ignored while the device is not paired.
     */
    fun requestContentRefresh() {
        // Until the device is paired there is no content to fetch, so the request is dropped.
        if (!isDevicePaired) {
            return
        }

        Log.d(TAG, "Content refresh requested from socket (schedule/metadata change)")
        // Forces an online fetch with callbacks bound to this instance.
        setupContentFlowCallbacks()
        startContentDownload(forceOnline = true)
    }

    /**
     * Finishes this activity once when content is ready.
     */
    fun finishFromContentReady() {
        // The flag makes repeated calls finish only once. Setting it also stops the recovery loop
        // and blocks the onResume early-finish path.
        if (!hasNavigatedToMain) {
            hasNavigatedToMain = true
            finish()
        }
    }

    // ---------------------------------------------------
    // BROADCAST RECEIVER (Pairing success only)
    // ---------------------------------------------------
    private val pairingSuccessReceiver = object : BroadcastReceiver() {
        // Only the "PAIRING_SUCCESS" action is handled; a missing device name shows as "Unknown
        // Device".
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "PAIRING_SUCCESS") {
                val deviceName = intent.getStringExtra("device_name") ?: "Unknown Device"
                // Updates the flags directly, so later network callbacks treat the device as
                // paired without re-reading preferences.
                isDevicePaired = true
                isShowingPairingCode = false
                runOnUiThread {
                    binding.pairingCodeTextView.text = deviceName
                    binding.statusMessageTextView.text = "Device paired successfully"
                }
            }
        }
    }

    /**
     * Constants shared by the scaling and code-slot measuring steps.
     */
    private companion object {
        /** Margin applied to the fitted scale. */
        private const val FIT_SAFETY_FACTOR = 0.92f

        /**
         * The code slot reserves room for this many lines.
         */
        private const val PAIRING_CODE_MAX_LINES = 2

        /**
         * Side padding, in dp, that is subtracted from the host width when the container has no
         * width yet.
         */
        private const val HORIZONTAL_PADDING_DP = 48f
    }

    /**
     * Written asynchronously with apply(); other readers of these keys see id 0 and status "STOP"
     * after this runs.
     */
    private fun resetCurrentPlaybackContext() {
        getSharedPreferences("device_prefs", Context.MODE_PRIVATE).edit()
            .putInt("current_program_id", 0)
            .putInt("current_playlist_id", 0)
            .putInt("current_content_id", 0)
            .putInt("current_template_id", 0)
            .putString("current_status", "STOP")
            .apply()
    }
}
