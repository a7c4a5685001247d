/*
 * Wires the signage player together when the process starts. It installs a crash-recording
 * exception handler, builds the manager singletons, connects the socket, and points every socket
 * callback at a handler that runs in a coroutine. Content and schedule changes go through a small
 * state held under contentUpdateLock. That state either refreshes playback in MainActivity, asks
 * InitialLoadingActivity to refresh, or restarts to the loading screen. Command results go back to
 * the server as DeviceCommandCallbackRequest payloads. The reboot result is stored before the
 * reboot and sent on the next start or socket connect, with backoff. Activities report themselves
 * through setCurrentActivity and registerLoadingActivity, and navigation reads those references to
 * pick its target.
 */
package me.selvenia.nsignage

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.obvetia.display.manager.Device
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.selvenia.nsignage.manager.content.ContentFlowManager
import me.selvenia.nsignage.manager.content.FileManager
import me.selvenia.nsignage.manager.content.OfflineCacheManager
import me.selvenia.nsignage.manager.content.PlayableListManager
import me.selvenia.nsignage.manager.content.PrefetchCoordinator
import me.selvenia.nsignage.manager.content.PrefetchJobTerminalStore
import me.selvenia.nsignage.manager.content.ProgramScheduleManager
import me.selvenia.nsignage.manager.content.ReleaseJobPendingQueue
import me.selvenia.nsignage.manager.content.TemplateLayoutRenderer
import me.selvenia.nsignage.manager.device.DeviceCacheControlManager
import me.selvenia.nsignage.manager.device.DevicePairingManager
import me.selvenia.nsignage.manager.device.DeviceScheduleManager
import me.selvenia.nsignage.manager.device.DeviceSnapshotManager
import me.selvenia.nsignage.manager.device.PendingCommandCallbackStore
import me.selvenia.nsignage.manager.display.DeviceDisplayManager
import me.selvenia.nsignage.manager.logging.DeviceDiagnosticsManager
import me.selvenia.nsignage.manager.logging.DeviceLoggingManager
import me.selvenia.nsignage.manager.logging.DiagnosticLogHandler
import me.selvenia.nsignage.manager.logging.LogRetentionManager
import me.selvenia.nsignage.manager.logging.PlaybackLoggingManager
import me.selvenia.nsignage.manager.logging.SystemLogManager
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.manager.network.PresignedUploadManager
import me.selvenia.nsignage.manager.rms.DisplayControlManager
import me.selvenia.nsignage.manager.rms.VolumeControlManager
import me.selvenia.nsignage.manager.socketio.SocketManager
import me.selvenia.nsignage.manager.time.NtpSyncManager
import me.selvenia.nsignage.manager.update.LauncherAndroidReleaseRunner
import me.selvenia.nsignage.model.data.CacheControlCommandRequest
import me.selvenia.nsignage.model.data.DeviceCommandCallbackPayload
import me.selvenia.nsignage.model.data.DeviceCommandCallbackRequest
import me.selvenia.nsignage.model.data.DeviceScheduleData
import me.selvenia.nsignage.model.data.DisplayType
import me.selvenia.nsignage.model.data.PendingRebootCommandCallback
import me.selvenia.nsignage.model.data.Playable
import me.selvenia.nsignage.model.data.PlayableType
import me.selvenia.nsignage.model.data.RebootCommandRequest
import me.selvenia.nsignage.model.data.VolumeCommandRequest
import me.selvenia.nsignage.model.repository.DeviceRepository
import me.selvenia.nsignage.restartToInitialLoadingActivity as restartToLoading
import me.selvenia.nsignage.view.InitialLoadingActivity
import me.selvenia.nsignage.view.LauncherAndroidReleaseActivity
import me.selvenia.nsignage.view.MainActivity

/**
 * One instance per process. onCreate stores it in the companion's instance field so code without a
 * Context can reach it through getInstance. Until onCreate has run, getInstance throws.
 */
class NSignageApplication : Application(), Configuration.Provider {

    // WorkManager (the periodic snapshot) starts on demand with the default configuration, so it
    // works whether or not the host ran the manifest's startup initializer.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()


    // Global application lifecycle scope tied to process lifetime
    // Uses Main dispatcher
    private val applicationJob = SupervisorJob()
    /**
     * Because the job is a SupervisorJob, one failed launch does not cancel the other handlers
     * sharing this scope. The applicationJob.cancel() call in onTerminate stops them all together.
     * Handlers that block switch with launch(Dispatchers.IO).
     */
    private val applicationScope = CoroutineScope(Dispatchers.Main + applicationJob)
    /**
     * Read by startDisplays and initialiseDisplayMode. These defaults double as the "not yet
     * loaded" marker that initialiseDisplayMode checks before falling back to preferences.
     */
    private var displayType = "mirror" // 'mirror' or 'separate'
    private var deviceType = "single"  // 'single' or 'dual'

    /**
     * Strong reference set by activities through setCurrentActivity and cleared through
     * clearCurrentActivityIf. Every "which screen is showing" decision in this class reads it.
     */
    private var currentActivity: Activity? = null
    private var networkManager: NetworkManager? = null
    /**
     * Weak, so a finished loading screen is not kept alive by the application.
     * startPlaybackWhenContentReady prefers it over currentActivity when finishing the loading
     * screen.
     */
    private var loadingActivityRef: WeakReference<InitialLoadingActivity>? = null

    // ==================== MANAGER INSTANCES ====================
    
    // WebSocket and Display Management Managers
    var socketManager: SocketManager? = null
    internal var deviceDisplayManager: DeviceDisplayManager? = null
    private var devicePairingManager: DevicePairingManager? = null
    
    private var programScheduleManager: ProgramScheduleManager? = null

    // Content and Logging Manager Instances
    private var contentFlowManager: ContentFlowManager? = null
    private var logRetentionManager: LogRetentionManager? = null

    // System Monitoring Manager Instance
    internal var systemLogManager: SystemLogManager? = null

    // Remote Management System Instances
    internal var volumeControlManager: VolumeControlManager? = null
    internal var displayControlManager: DisplayControlManager? = null
    var deviceLoggingManager: DeviceLoggingManager? = null
        private set // Make it public readable but private writable
    internal var deviceDiagnosticsManager: DeviceDiagnosticsManager? = null
    /**
     * Assigned in onCreate before initializeManagers and before the startup coroutine. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var deviceSnapshotManager: DeviceSnapshotManager
    internal var deviceCacheControlManager: DeviceCacheControlManager? = null
    internal var diagnosticLogHandler: DiagnosticLogHandler? = null
    internal var deviceScheduleManager: DeviceScheduleManager? = null
    /**
     * One repository for the whole process. It is shared with PrefetchCoordinator and
     * DiagnosticLogHandler, and used for every command callback sent below.
     */
    internal val deviceRepository = DeviceRepository()
    /**
     * Serialises sendPendingRebootCommandCallbackIfExists, which runs at startup and again on
     * every socket connect. Without it, two flushes could read and send the same stored callback
     * at the same time.
     */
    private val pendingRebootCallbackMutex = Mutex()
    private lateinit var pendingCommandCallbackStore: PendingCommandCallbackStore
    /**
     * Written together with isContentUpdating under contentUpdateLock. It holds 0 while no update
     * is running.
     */
    private var contentUpdateStartTime: Long = 0L
    private var contentUpdateTimeoutJob: Job? = null
    /**
     * Guards isContentUpdating, contentUpdateStartTime and contentUpdateTimeoutJob. These are
     * touched from the socket thread (handleContentChange) and from main-thread coroutines.
     */
    private val contentUpdateLock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Becomes true on the first resume and never goes back. The runnable checks it first, so the
     * fallback never opens the loading screen after some activity has already resumed.
     */
    private val anyActivityResumed = AtomicBoolean(false)
    /**
     * Posted 2500 ms after onCreate. NEW_TASK is required when starting an activity from the
     * application Context. CLEAR_TASK drops whatever task already exists, so the loading screen
     * becomes the only activity.
     */
    private val foregroundFallbackRunnable = Runnable {
        if (anyActivityResumed.get()) return@Runnable
        try {
            val intent = Intent(this, InitialLoadingActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
            }
            startActivity(intent)
            android.util.Log.w(TAG, "Foreground fallback: started InitialLoadingActivity (no activity had resumed)")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Foreground fallback startActivity failed", e)
        }
    }

    var onScheduleStateChanged: ((Boolean) -> Unit)? = null
    internal var prefetchCoordinator: PrefetchCoordinator? = null

    companion object {
        private const val TAG = "NSignageApplication"
        /**
         * With six attempts, the waits after failures 1 to 5 are 1, 2, 4, 8 and 16 seconds (1000
         * shl index). No wait follows the sixth attempt.
         */
        private const val REBOOT_CALLBACK_INITIAL_DELAY_MS = 1_000L
        private const val REBOOT_CALLBACK_MAX_DELAY_MS = 32_000L
        private const val REBOOT_CALLBACK_MAX_ATTEMPTS = 6
        
        /**
         * Volatile so the write in onCreate is visible to getInstance callers on other threads.
         */
        @Volatile
        private var instance: NSignageApplication? = null
        
        fun getInstance(): NSignageApplication {
            return instance ?: throw IllegalStateException("Application not initialized")
        }
    }

    override fun onCreate() {
        // The order matters: the crash handler comes first, then the instance, then the stores
        // that the startup coroutine reads, then the managers, then the coroutine that uses them.
        super.onCreate()
        // Every uncaught exception is recorded. WindowManager.BadTokenException is the only one
        // not handed on to the previous handler (which ends the process).
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // previousHandler is captured before it is replaced, so every exception other than
        // BadTokenException still reaches the earlier handler after being recorded.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            FirebaseCrashlytics.getInstance().recordException(e)
            if (e !is WindowManager.BadTokenException) {
                previousHandler?.uncaughtException(thread, e)
            }
        }
        // Assigned before any manager is built, so getInstance() already works for anything the
        // managers start.
        instance = this
        // Must exist before the startup coroutine below calls
        // sendPendingRebootCommandCallbackIfExists, which reads it.
        pendingCommandCallbackStore = PendingCommandCallbackStore(this)
        deviceSnapshotManager = DeviceSnapshotManager.getInstance(this)
        deviceCacheControlManager = DeviceCacheControlManager.getInstance(this)

        // Has to run before the launch below, because that coroutine flushes prefetchCoordinator,
        // which initializeManagers creates.
        initializeManagers()
        // Runs the four steps one after another on IO: the stored reboot callback, the pending
        // launcher release ack, a snapshot if one is due, and the queued prefetch jobs. The scope
        // is unowned, so onTerminate's cancel does not reach it.
        CoroutineScope(Dispatchers.IO).launch {
            sendPendingRebootCommandCallbackIfExists()
            LauncherAndroidReleaseRunner.flushPendingSuccessAck(this@NSignageApplication)
            deviceSnapshotManager.sendSnapshotIfDue("app_startup")
            prefetchCoordinator?.flushPending()
        }
        // Schedules the periodic snapshot work alongside the one-off startup check above.
        DeviceSnapshotManager.enqueuePeriodicWork(this)
        deviceSnapshotManager.startOrientationMonitoring()

        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        
        // Log device boot event
        CoroutineScope(Dispatchers.IO).launch {
            // Falls back to "Unknown" when versionName is null or the package lookup throws.
            val appVersionName = try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                packageInfo.versionName ?: "Unknown"
            } catch (e: Exception) {
                "Unknown"
            }
            // deviceLoggingManager was set by initializeManagers. If it were null, the boot event
            // would simply be skipped.
            deviceLoggingManager?.logEvent(
                serialNumber = Device.getSerialNumber(this@NSignageApplication),
                eventType = "DEVICE_BOOT",
                eventCategory = "SYSTEM",
                eventDescription = "Device booted successfully - App Version: $appVersionName"
            )
        }
        
        // Log storage info
        logStorageInfo()

        // Start periodic NTP synchronization
        NtpSyncManager.getInstance(this).startPeriodicSync()

        // Registered last, so the 2.5 s window starts after all the startup work above has been
        // queued.
        registerForegroundFallbackIfNeeded()
    }

    /**
     * Fallback: if no activity has resumed shortly after process start (boot / cold start),
     * start [InitialLoadingActivity] from Application.
     */
    private fun registerForegroundFallbackIfNeeded() {
        // Only onActivityResumed matters here. The other overrides are empty because the interface
        // requires them.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                anyActivityResumed.set(true)
                // Removing the posted runnable means that, once any activity has resumed, the
                // fallback never fires.
                mainHandler.removeCallbacks(foregroundFallbackRunnable)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Example: MainActivity resumes at 1.2 s, so the runnable is removed and never runs. If
        // nothing has resumed by 2.5 s, InitialLoadingActivity is started from here.
        mainHandler.postDelayed(foregroundFallbackRunnable, 2500L)
    }

    // Initialize All Manager Instances
    private fun initializeManagers() {
        // Initialize NetworkManager first
        networkManager = NetworkManager.getInstance(this)

        contentFlowManager = ContentFlowManager.getInstance(this)
        // Takes the ContentFlowManager created on the line above, plus a terminal store and a
        // pending queue built on this Context.
        prefetchCoordinator = PrefetchCoordinator(
            deviceRepository = deviceRepository,
            contentFlowManager = contentFlowManager!!,
            terminalStore = PrefetchJobTerminalStore(this),
            pendingQueue = ReleaseJobPendingQueue(this)
        )
        // Registered before the socket connects. Each time NetworkManager reports the CMS as
        // ready, flushNetworkRecovery runs on IO inside applicationScope.
        setupNetworkRecoveryCallbacks()

        socketManager = SocketManager.getInstance(this)
        // Callbacks are assigned before connect(), so the first onSocketConnected event and any
        // early command already find a handler.
        setupSocketCallbacks()

        // Connect Socket.IO early
        socketManager?.connect()
        deviceDisplayManager = DeviceDisplayManager.getInstance(this)
        devicePairingManager = DevicePairingManager.getInstance(this)
        
        // Initialize Remote Management managers
        volumeControlManager = VolumeControlManager.getInstance(this)
        displayControlManager = DisplayControlManager.getInstance(this)
        deviceLoggingManager = DeviceLoggingManager.getInstance(this)
        systemLogManager = SystemLogManager.getInstance(this)
        // Started immediately after creation. onTerminate later calls cleanup on the same
        // instance.
        systemLogManager?.start()
        deviceDiagnosticsManager = DeviceDiagnosticsManager.getInstance(this)
        // getDeviceId reads device_prefs on every call, so it follows later pairing. A stored 0
        // (the default before pairing) or any negative value becomes null.
        diagnosticLogHandler = DiagnosticLogHandler(
            deviceRepository   = deviceRepository,
            presignedUploadManager = PresignedUploadManager.getInstance(),
            getDeviceSerial    = { getDeviceSerialNumber() },
            getDeviceId        = {
                val id = getSharedPreferences("device_prefs", MODE_PRIVATE).getInt("device_id", 0)
                if (id > 0) id else null
            }
        )
        deviceScheduleManager = DeviceScheduleManager.getInstance(this)
        // Reapplies the stored on/off schedule at startup, without waiting for the server to
        // resend it.
        deviceScheduleManager?.restoreSavedSchedule()
        
        logRetentionManager = LogRetentionManager.getInstance(this)

        // Initialize ProgramScheduleManager
        programScheduleManager = ProgramScheduleManager.getInstance(this)
        // Set up right after the manager exists, so the first schedule evaluation already reaches
        // handleScheduleActivated or handleScheduleDeactivated.
        setupScheduleCallbacks()

        // Listen for device pairing completion
        devicePairingManager?.setOnDeviceInfoSaved {
            // Refresh display configuration after pairing completes
            refreshDisplayConfiguration()
        }
    }
    
    // Load Display Configuration
    private fun loadDisplayConfiguration() {
        // Uses the same keys and defaults as refreshDisplayConfiguration. A stored null maps to
        // the default through the elvis operator.
        val prefs = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        displayType = prefs.getString("display_type", "mirror") ?: "mirror"
        deviceType = prefs.getString("device_type", "single") ?: "single"
    }
    
    // Refresh Display Configuration
    fun refreshDisplayConfiguration() {
        // Runs after pairing saves device info (see setOnDeviceInfoSaved), so the display mode
        // from the server takes effect the next time startDisplays or initialiseDisplayMode runs.
        val prefs = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        val displayTypeFromPrefs = prefs.getString("display_type", "mirror") ?: "mirror"
        val deviceTypeFromPrefs = prefs.getString("device_type", "single") ?: "single"
        
        android.util.Log.d("NSignageApplication", "Display configuration refreshed - Display Type: $displayTypeFromPrefs, Device Type: $deviceTypeFromPrefs")
        
        // Update display configuration
        displayType = displayTypeFromPrefs
        deviceType = deviceTypeFromPrefs
    }

    private fun setupScheduleCallbacks() {
        // true leads to startPlaybackWhenContentReady. false marks programs as expired and returns
        // to the loading screen.
        programScheduleManager?.onScheduleStateChanged = { isScheduleActive ->
            android.util.Log.d("NSignageApplication", "Schedule state changed: hasActivePrograms=$isScheduleActive")
            if (isScheduleActive) {
                handleScheduleActivated()
            } else {
                handleScheduleDeactivated()
            }
        }
    }

    private fun handleScheduleActivated() {
        android.util.Log.d("NSignageApplication", "Schedule activated - starting playback from cache")
        startPlaybackWhenContentReady()
    }

    private fun handleScheduleDeactivated() {
        android.util.Log.d("NSignageApplication", "Schedule deactivated - going back to loading screen")
        Playable(
            "stop_schedule_deactivated", DisplayType.MAIN, null, null, 0L, 0L,
            PlayableType.SIMPLE_CONTENT, 0, "stop"
        )
        // apply() updates the in-memory preferences immediately, so anything started next in this
        // process reads programs_expired=true even though the disk write is asynchronous.
        getSharedPreferences("device_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("force_content_refresh", false)
            .putBoolean("programs_expired", true)
            .apply()
        // CLEAR_TASK removes MainActivity, so playback stops with the task.
        val intent = Intent(this, InitialLoadingActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
    }

    // Setup Network Recovery Callbacks
    private fun setupNetworkRecoveryCallbacks() {
        networkManager?.addCmsReadyListener {
            applicationScope.launch(Dispatchers.IO) {
                flushNetworkRecovery()
            }
        }
    }

    private fun setupSocketCallbacks() {
        // Handle device pairing success
        socketManager?.onDevicePairSuccess = { deviceId, deviceName, commandId ->
            android.util.Log.d("NSignageApplication", "Device pair success received at application level: $deviceName ($deviceId)")
            
            applicationScope.launch(Dispatchers.IO) {
                ackPairSuccess(applicationScope, commandId, deviceId, deviceName)
            }
        }

        socketManager?.onPrefetchJob = { data ->
            applicationScope.launch(Dispatchers.IO) {
                handlePrefetch(data)
            }
        }
        
        // Handle socket connection events
        socketManager?.onSocketConnected = {
            networkManager?.setSocketConnected(true)

            applicationScope.launch(Dispatchers.IO) {
                flushPendingAndSendRebootCallback()
            }
        }

        // Handle socket disconnection events
        socketManager?.onSocketDisconnected = {
            networkManager?.setSocketConnected(false)
        }

        // Handle volume change commands
        socketManager?.onVolumeChange = { volumeCommand ->
            android.util.Log.d("NSignageApplication", "Volume change received at application level: ${volumeCommand.volume}%")
            
            CoroutineScope(Dispatchers.IO).launch {
                handleVolumeCommand(volumeCommand)
            }
        }

        // Handle device off requests
        socketManager?.onDeviceOff = {
            android.util.Log.d("NSignageApplication", "Device off request received at application level")
            
            restartToInitialLoadingActivity("display_off")
            
            // Turn off display
            displayControlManager?.turnDisplayOff(this)
        }

        // Handle device on requests
        socketManager?.onDeviceOn = {
            android.util.Log.d("NSignageApplication", "Device on request received at application level")
            
            // Turn display back on
            displayControlManager?.turnDisplayOn(this)
            
            // Re-initialize display mode and content after wake up
            reinitializeDisplayAfterWakeUp()
        }

        // Handle device reboot requests
        socketManager?.onDeviceReboot = { rebootCommand ->
            android.util.Log.d("NSignageApplication", "Device reboot request received at application level")
            
            CoroutineScope(Dispatchers.IO).launch {
                handleRebootCommand(rebootCommand)
            }
        }

        // A blank serialNo counts as addressed to every device. Example: this device is "ABC"; a
        // command for "XYZ" is ignored, while null or "ABC" triggers a snapshot.
        socketManager?.onSnapshotRequest = { command ->
            val serial = getDeviceSerialNumber()
            if (!command.serialNo.isNullOrBlank() && command.serialNo != serial) {
                android.util.Log.d("NSignageApplication", "Ignoring snapshot request for different serial: ${command.serialNo}")
            } else {
                CoroutineScope(Dispatchers.IO).launch {
                    handleSnapshotRequest(command)
                }
            }
        }
        
        // Handle device schedule commands
        socketManager?.onDeviceSchedule = { scheduleData ->
            android.util.Log.d(
                "NSignageApplication",
                "Device schedule received at application level: serial=${scheduleData.serial_no} command_id=${scheduleData.command_id}"
            )
            CoroutineScope(Dispatchers.IO).launch {
                handleScheduleCommand(scheduleData)
            }
        }
        
        // Handle content change notifications
        socketManager?.onContentChange = {
            android.util.Log.d("NSignageApplication", "Socket: notify.contents.change - starting content refresh")
            handleContentChange()
        }

        // Same serial rule as snapshots: a null or empty serial_no opens the release screen on any
        // device.
        socketManager?.onLauncherAndroidRelease = { payload ->
            val serial = Device.getSerialNumber(this)
            if (payload.serial_no.isNullOrEmpty() || payload.serial_no == serial) {
                LauncherAndroidReleaseActivity.start(this, payload)
            }
        }

        // The three cache control commands share shouldHandleCacheControlCommand, so they accept a
        // blank serial or one matching this device.
        socketManager?.onClearCacheRequest = { command ->
            if (shouldHandleCacheControlCommand(command)) {
                applicationScope.launch(Dispatchers.IO) {
                    clearCache(command)
                }
            }
        }
        socketManager?.onClearDataRequest = { command ->
            if (shouldHandleCacheControlCommand(command)) {
                applicationScope.launch(Dispatchers.IO) {
                    clearData(command)
                }
            }
        }
        socketManager?.onCacheListRequest = { command ->
            if (shouldHandleCacheControlCommand(command)) {
                applicationScope.launch(Dispatchers.IO) {
                    handleCacheListCommand(command)
                }
            }
        }

        // No serial filter here, unlike the cache control commands. Each diagnostic request goes
        // straight to its handler on IO.
        socketManager?.onDebugLogUploadRequest = { command ->
            applicationScope.launch(Dispatchers.IO) {
                handleDebugLogCommand(command)
            }
        }
        socketManager?.onBugReportRequest = { command ->
            applicationScope.launch(Dispatchers.IO) {
                handleBugReportCommand(command)
            }
        }
        socketManager?.onDumpsysRequest = { command ->
            applicationScope.launch(Dispatchers.IO) {
                handleDumpsysCommand(command)
            }
        }
    }
    
    // Initialize Display Mode
    fun initialiseDisplayMode() {
        // Fallback: Load display configuration directly from SharedPreferences if not set
        if (displayType == "mirror" && deviceType == "single") {
            // The fields still hold their defaults, which can mean they were never loaded. They
            // are overridden only when both keys are stored. Example: display_type "separate" with
            // no device_type keeps mirror/single.
            val sharedPrefs = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
            val savedDisplayType = sharedPrefs.getString("display_type", null)
            val savedDeviceType = sharedPrefs.getString("device_type", null)
            if (savedDisplayType != null && savedDeviceType != null) {
                android.util.Log.d("NSignageApplication", "Fallback: Loading display configuration from preferences")
                displayType = savedDisplayType
                deviceType = savedDeviceType
            }
        }
        
        android.util.Log.d("NSignageApplication", "Initializing display mode - Display Type: $displayType, Device Type: $deviceType")
        // Any value other than "mirror" or "separate" sets up neither mode.
        when (displayType) {
            "mirror" -> {
                deviceDisplayManager?.setupMirrorMode()
            }
            "separate" -> {
                deviceDisplayManager?.setupSeparateMode()
            }
        }
    }

    // Set Current Activity
    fun setCurrentActivity(activity: Activity?) {
        currentActivity = activity
        android.util.Log.d("NSignageApplication", "Current activity set: ${activity?.javaClass?.simpleName}")
    }

    /**
     * Clears [currentActivity] only if it still refers to [activity] (avoids wiping a newer foreground activity).
     */
    fun clearCurrentActivityIf(activity: Activity) {
        // Identity check. Example: A pauses after B has already resumed and registered; A's call
        // leaves B in place.
        if (currentActivity === activity) {
            currentActivity = null
            android.util.Log.d("NSignageApplication", "Current activity cleared: ${activity.javaClass.simpleName}")
        }
    }

    // Register Loading Activity
    fun registerLoadingActivity(activity: InitialLoadingActivity) {
        // A later registration replaces the earlier one, so only the newest loading screen is
        // tracked.
        loadingActivityRef = WeakReference(activity)
    }

    // Unregister Loading Activity
    fun unregisterLoadingActivity(activity: InitialLoadingActivity) {
        // Only the activity currently held may clear the reference. An older instance finishing
        // late leaves a newer one registered.
        if (loadingActivityRef?.get() === activity) {
            loadingActivityRef = null
        }
    }

    // Get Current Activity
    private fun getCurrentActivity(): Activity? {
        return currentActivity
    }

    // Get Current Activity Class Name
    fun getCurrentActivityName(): String? {
        return currentActivity?.javaClass?.simpleName
    }

    // Is On Initial Loading Screen
    fun isOnInitialLoadingScreen(): Boolean {
        return getCurrentActivity() is InitialLoadingActivity
    }

    // Has Active Loading Activity
    fun hasActiveLoadingActivity(): Boolean {
        // Relies on unregisterLoadingActivity. A destroyed activity that never unregistered still
        // counts until it is garbage collected.
        return loadingActivityRef?.get() != null
    }

    // Set Current Program Info
    fun setCurrentProgramInfo(programName: String, programId: String) {
        // A non-numeric programId is stored as 0. Example: "42" is stored as 42, while "abc" is
        // stored as 0.
        val prefs = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        prefs.edit()
            .putString("current_program_name", programName)
            .putInt("current_program_id", programId.toIntOrNull() ?: 0)
            .apply()
        android.util.Log.d("NSignageApplication", "Current program info updated: $programName ($programId)")
    }

    // Handle Device Pair Success
    internal fun handleDevicePairSuccess(deviceId: String, deviceName: String) {
        val prefs = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        // Read before the PAIRED status is written below, so it reflects the state before this
        // pairing. Matching ignores case, so "paired" also counts.
        val wasPairedBeforeUpdate = prefs.getString("status", "")?.equals("PAIRED", ignoreCase = true) == true
        // device_id falls back to 0 when deviceId is not numeric. Readers in this class treat 0 as
        // "no device id".
        prefs.edit()
            .putInt("device_id", deviceId.toIntOrNull() ?: 0)
            .putString("device_name", deviceName)
            .putString("serial_no", getDeviceSerialNumber())
            .putString("status", "PAIRED")
            .apply()

        // Ensure NTP periodic sync is running promptly after pairing
        NtpSyncManager.getInstance(this).startPeriodicSync()

        // The pairing snapshot is sent only when the device was not already paired, so repeated
        // pair-success events do not resend it.
        if (!wasPairedBeforeUpdate) {
            applicationScope.launch(Dispatchers.IO) {
                deviceSnapshotManager.sendSnapshotNow("pairing_success")
                    .onFailure { e ->
                        android.util.Log.w(TAG, "Device snapshot after socket pairing failed: ${e.message}", e)
                    }
            }
        }

        // Broadcast pairing success to LoadingActivity
        val intent = Intent("PAIRING_SUCCESS").apply { putExtra("device_name", deviceName) }
        // An implicit broadcast with action "PAIRING_SUCCESS". Receivers must register for exactly
        // that string.
        sendBroadcast(intent)
        
        // STOP resend polling since we got socket success
        DevicePairingManager.getInstance(this).stopPolling()
        android.util.Log.d("NSignageApplication", "WebSocket pairing: Stopped resend polling after successful pairing")
            
            // Start content download and retry logic after save is complete
            contentFlowManager?.startContentDownloadFlow(
                scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main),
                onComplete = { success ->
                    if (success) {
                        android.util.Log.d("NSignageApplication", "WebSocket pairing: Content ready, starting displays")
                        startDisplays()
                    } else {
                        android.util.Log.d("NSignageApplication", "WebSocket pairing: No content available, staying on loading screen")
                        // Continue showing loading screen
                    }
                }
            )
    }

    fun isMainActivityCurrent(): Boolean {
        return getCurrentActivity() is MainActivity
    }

    // Start Playback When Content Ready
    fun startPlaybackWhenContentReady() {
        // The check needs at least one main-display playable; otherwise nothing happens. If
        // MainActivity is showing, it refreshes in place. Otherwise the display mode is set up,
        // MainActivity starts in a new cleared task, and the loading screen finishes.
        applicationScope.launch(Dispatchers.Main) {
            val hasPlayables = PlayableListManager.getInstance(this@NSignageApplication).getMainDisplayPlayables().isNotEmpty()
            if (!hasPlayables) {
                android.util.Log.d("NSignageApplication", "Content ready ignored: no main playables")
                return@launch
            }
            if (isMainActivityCurrent()) {
                android.util.Log.d("NSignageApplication", "Content ready: refreshing playback on Main")
                val mainActivity = getCurrentActivity() as? MainActivity
                mainActivity?.applyPlaybackAfterContentUpdate()
            } else {
                android.util.Log.d("NSignageApplication", "Content ready: opening Main (new task, MainActivity will be created fresh)")
                initialiseDisplayMode()
                startMainActivity()
                // The weak reference is preferred. currentActivity is the fallback when the
                // loading screen was never registered or has been collected.
                val loadingActivity = loadingActivityRef?.get()
                if (loadingActivity != null) {
                    loadingActivity.finishFromContentReady()
                } else {
                    (getCurrentActivity() as? InitialLoadingActivity)?.finishFromContentReady()
                }
            }
        }
    }
    /**
     * There are three outcomes. A second change during an update is ignored. If MainActivity is
     * showing, it updates in the background with a spinner. If the loading screen is showing, it
     * refreshes itself. From any other screen, it restarts to the loading screen.
     */
    private fun handleContentChange() {
        synchronized(contentUpdateLock) {
            if (isContentUpdating) {
                android.util.Log.d("NSignageApplication", "Content update already in progress, ignoring duplicate content change")
                return
            }

            if (isMainActivityCurrent()) {
                isContentUpdating = true
                contentUpdateStartTime = System.currentTimeMillis()
                // The timeout is armed before the background update starts. A completion callback
                // that never arrives still clears the flag after 10 s.
                scheduleContentUpdateTimeout()

                (getCurrentActivity() as? MainActivity)?.showContentUpdateSpinner()
                // Completion goes through onContentUpdateComplete, which clears the flag under the
                // same lock.
                contentFlowManager?.startContentUpdateInBackground(applicationScope) { success ->
                    onContentUpdateComplete(success)
                }
                return
            }

            if (isOnInitialLoadingScreen()) {
                applicationScope.launch(Dispatchers.Main) {
                    (getCurrentActivity() as? InitialLoadingActivity)?.requestContentRefresh()
                }
                return
            }
        }
        // Reached only when neither screen matched. The restart happens outside the synchronized
        // block.
        restartToInitialLoadingActivity("content_change")
    }

    fun onContentUpdateComplete(success: Boolean) {
        // The flag is cleared only if still set, since the timeout may already have cleared it. On
        // failure the code checks whether the cache is empty and whether any playables remain
        // before deciding.
        applicationScope.launch {
            synchronized(contentUpdateLock) {
                if (isContentUpdating) {
                    isContentUpdating = false
                    contentUpdateStartTime = 0L
                    contentUpdateTimeoutJob?.cancel()
                    contentUpdateTimeoutJob = null
                    (getCurrentActivity() as? MainActivity)?.hideContentUpdateSpinner()
                }
            }
            if (!success) {
                val playableManager = PlayableListManager.getInstance(this@NSignageApplication)
                val cachedPrograms = OfflineCacheManager.getInstance(this@NSignageApplication).loadProgramsFromCache()
                // A null result (no cache at all) counts as not empty. Only an explicitly empty
                // program list counts as cleared content.
                val cacheEmpty = cachedPrograms != null && cachedPrograms.isEmpty()
                val hasPlayables = playableManager.getMainDisplayPlayables().isNotEmpty() || playableManager.getSecondaryDisplayPlayables().isNotEmpty()

                // Example: cache null with main playables present keeps the current content. An
                // empty cached list clears the playables and restarts. A null cache with no
                // playables restarts without clearing.
                if (!cacheEmpty && hasPlayables) {
                    android.util.Log.w("NSignageApplication", "Background content update failed, keeping current content")
                    return@launch
                }
                if (cacheEmpty) {
                    playableManager.setPrograms(emptyList())
                }
                android.util.Log.d("NSignageApplication", "Background content update has no content; restarting to loading screen")
                restartToInitialLoadingActivity("content_cleared")
                return@launch
            }
            (getCurrentActivity() as? MainActivity)?.applyPlaybackAfterContentUpdate()
        }
    }

    /**
     * Declared here and read or written only under contentUpdateLock. The isContentUpdating()
     * function below is a separate member with the same name.
     */
    private var isContentUpdating = false

    /**
     * Cancels any earlier timer first, so only one 10 s deadline exists. On expiry it clears the
     * playable list and restarts with reason content_update_timeout.
     */
    private fun scheduleContentUpdateTimeout() {
        contentUpdateTimeoutJob?.cancel()
        contentUpdateTimeoutJob = applicationScope.launch {
            kotlinx.coroutines.delay(10000) // 10 seconds timeout
            synchronized(contentUpdateLock) {
                if (isContentUpdating) {
                    isContentUpdating = false
                    contentUpdateStartTime = 0L
                    (getCurrentActivity() as? MainActivity)?.hideContentUpdateSpinner()
                    PlayableListManager.getInstance(this@NSignageApplication).cleanup()
                    restartToInitialLoadingActivity("content_update_timeout")
                }
            }
        }
    }

    /**
     * Clears the update state without restarting or touching content, unlike the timeout path.
     */
    fun cancelContentUpdate() {
        synchronized(contentUpdateLock) {
            if (isContentUpdating) {
                isContentUpdating = false
                contentUpdateStartTime = 0L
                contentUpdateTimeoutJob?.cancel()
                contentUpdateTimeoutJob = null
                (getCurrentActivity() as? MainActivity)?.hideContentUpdateSpinner()
            }
        }
    }

    fun isContentUpdating(): Boolean {
        synchronized(contentUpdateLock) {
            return isContentUpdating
        }
    }

    /**
     * For a dual device in separate mode, the secondary display is set up before MainActivity
     * starts. A displayType other than "mirror" or "separate" starts nothing.
     */
    fun startDisplays() {
        when (displayType) {
            "mirror" -> {
                startMainActivity()
            }
            "separate" -> {
                if (deviceType == "single") {
                    // Single device with separate mode
                    startMainActivity()
                } else {
                    // Dual device with separate mode
                    deviceDisplayManager?.setupSecondaryDisplay()
                    startMainActivity()
                }
            }
        }
    }

    /**
     * NEW_TASK is needed when starting from the application Context. CLEAR_TASK ensures
     * MainActivity replaces the loading screen instead of stacking on it.
     */
    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
    }

    /**
     * Clears the playable list before restarting, which restartToInitialLoadingActivity alone does
     * not do.
     */
    fun navigateToLoadingActivity(reason: String) {
        PlayableListManager.getInstance(this).cleanup()
        restartToInitialLoadingActivity(reason)
    }

    /**
     * The restart itself is done by the top-level function imported as restartToLoading. The alias
     * keeps it apart from this private method of the same name.
     */
    private fun restartToInitialLoadingActivity(reason: String) {
        applicationScope.launch {
            android.util.Log.d("NSignageApplication", "Restarting to InitialLoadingActivity (reason=$reason)")
            restartToLoading(reason)
        }
    }

    /**
     * Reads preferences directly instead of the cached fields. "separate" uses separate mode only
     * on a dual device and mirror mode on a single one, unlike initialiseDisplayMode, which uses
     * separate mode for any "separate".
     */
    private fun reinitializeDisplayAfterWakeUp() {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                android.util.Log.d("NSignageApplication", "Reinitializing display after wake up")
                
                // Clear display off sleep mode flag
                val prefs = getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
                prefs.edit()
                    .putBoolean("display_off_sleep_mode", false)
                    .apply()
                
                // Re-initialize display mode
                val displayTypeFromPrefs = prefs.getString("display_type", "mirror") ?: "mirror"
                val deviceTypeFromPrefs = prefs.getString("device_type", "single") ?: "single"
                
                when (displayTypeFromPrefs) {
                    "mirror" -> {
                        deviceDisplayManager?.setupMirrorMode()
                        android.util.Log.d("NSignageApplication", "Wake up: Mirror mode initialized")
                    }
                    "separate" -> {
                        if (deviceTypeFromPrefs == "dual") {
                            deviceDisplayManager?.setupSeparateMode()
                            android.util.Log.d("NSignageApplication", "Wake up: Separate mode initialized for dual device")
                        } else {
                            deviceDisplayManager?.setupMirrorMode()
                            android.util.Log.d("NSignageApplication", "Wake up: Single device, using mirror mode")
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("NSignageApplication", "Error reinitializing display after wake up", e)
            }
        }
    }

    /**
     * Bytes are divided by 1024³. Example: 34,359,738,368 total bytes logs "Total Space: 32.00
     * GB". Free space is computed but only used to derive the used figure.
     */
    fun logStorageInfo() {
        val internalStorage = Environment.getExternalStorageDirectory()
        val totalSpace = internalStorage.totalSpace
        val freeSpace = internalStorage.freeSpace
        val usedSpace = totalSpace - freeSpace

        android.util.Log.d("StorageInfo", String.format("Total Space: %.2f GB", totalSpace / (1024.0 * 1024 * 1024)))
        android.util.Log.d("StorageInfo", String.format("Used Space: %.2f GB", usedSpace / (1024.0 * 1024 * 1024)))
    }
    
    /**
     * Tries the trimmed device serial first, then ANDROID_ID, then an empty string. The same
     * ANDROID_ID fallback applies when the serial lookup throws.
     */
    private fun getDeviceSerialNumber(): String {
        return try {
            val serial = Device.getSerialNumber(this)
            if (!serial.isNullOrBlank()) {
                serial.trim()
            } else {
                Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            }
        } catch (_: Exception) {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        }
    }

    /**
     * Returns early without a command id. Latency is measured from receivedAtMs and clamped at 0,
     * so a clock moved backwards never yields a negative value. Example: received at 1,000 and now
     * 1,350 gives latency_ms 350.
     */
    internal suspend fun sendVolumeCommandCallback(
        command: VolumeCommandRequest,
        volumeResult: Result<Unit>
    ) {
        val commandId = command.commandId
        if (commandId.isNullOrBlank()) {
            android.util.Log.w("NSignageApplication", "Skip command callback: command_id missing for volume command")
            return
        }

        val nowMs = System.currentTimeMillis()
        val durationMs = (nowMs - command.receivedAtMs).coerceAtLeast(0)
        val prefs = getSharedPreferences("device_prefs", MODE_PRIVATE)
        val callbackPayload = DeviceCommandCallbackRequest(
            callback_uuid = UUID.randomUUID().toString(),
            command_id = commandId,
            serial_no = getDeviceSerialNumber().ifBlank { null },
            device_id = prefs.getInt("device_id", 0).takeIf { it > 0 },
            correlation_id = command.correlationId,
            result_status = if (volumeResult.isSuccess) "SUCCESS" else "FAILED",
            result_code = if (volumeResult.isSuccess) "OK" else "VOLUME_CHANGE_ERROR",
            result_message = volumeResult.exceptionOrNull()?.message ?: "Volume changed to ${command.volume}%",
            occurred_at_device = formatIsoTimestamp(nowMs),
            payload = DeviceCommandCallbackPayload(
                action_type = "volume.change",
                latency_ms = durationMs
            )
        )

        // A failure is only logged. Unlike the reboot callback, the volume result is not stored or
        // retried.
        deviceRepository.sendDeviceCommandCallback(callbackPayload)
            .onFailure { error ->
                android.util.Log.e("NSignageApplication", "Failed to send volume command callback for command_id=$commandId", error)
            }
    }

    /**
     * Same shape as the volume callback, with action_type "onoff.schedule". A missing command id
     * returns silently.
     */
    internal suspend fun sendScheduleCommandCallback(scheduleData: DeviceScheduleData, scheduleResult: Result<Unit>) {
        val commandId = scheduleData.command_id
        if (commandId.isNullOrBlank()) return

        val nowMs = System.currentTimeMillis()
        val durationMs = (nowMs - scheduleData.received_at_ms).coerceAtLeast(0)
        val prefs = getSharedPreferences("device_prefs", MODE_PRIVATE)
        val callbackPayload = DeviceCommandCallbackRequest(
            callback_uuid = UUID.randomUUID().toString(),
            command_id = commandId,
            serial_no = getDeviceSerialNumber().ifBlank { null },
            device_id = prefs.getInt("device_id", 0).takeIf { it > 0 },
            correlation_id = scheduleData.correlation_id,
            result_status = if (scheduleResult.isSuccess) "SUCCESS" else "FAILED",
            result_code = if (scheduleResult.isSuccess) "OK" else "SCHEDULE_ERROR",
            result_message = scheduleResult.exceptionOrNull()?.message ?: "Device schedule applied",
            occurred_at_device = formatIsoTimestamp(nowMs),
            payload = DeviceCommandCallbackPayload(
                action_type = "onoff.schedule",
                latency_ms = durationMs
            )
        )

        deviceRepository.sendDeviceCommandCallback(callbackPayload)
            .onFailure { error ->
                android.util.Log.e("NSignageApplication", "Failed to send schedule command callback for command_id=$commandId", error)
            }
    }

    /**
     * The callback_uuid is generated once and stored here, so every retry after the reboot sends
     * the same uuid. receivedAtMs is also stored, so the reported latency spans the reboot.
     */
    internal fun savePendingRebootCommandCallback(command: RebootCommandRequest) {
        val commandId = command.commandId
        if (commandId.isNullOrBlank()) {
            android.util.Log.w("NSignageApplication", "Skip reboot callback persistence: command_id missing")
            return
        }
        val prefs = getSharedPreferences("device_prefs", MODE_PRIVATE)

        val pendingRebootCallback = PendingRebootCommandCallback(
            callbackUuid = UUID.randomUUID().toString(),
            commandId = commandId,
            correlationId = command.correlationId,
            receivedAtMs = command.receivedAtMs,
            serialNo = getDeviceSerialNumber().ifBlank { null },
            deviceId = prefs.getInt("device_id", 0).takeIf { it > 0 }
        )

        if (!pendingCommandCallbackStore.savePendingRebootCallback(pendingRebootCallback)) {
            android.util.Log.e("NSignageApplication", "Failed to persist reboot callback for command_id=$commandId")
        }
    }

    /**
     * Holding the mutex, it loads the stored callback; if there is none, it returns. Each attempt
     * rebuilds the timestamp and latency from the current time. Success clears the store. If all
     * six attempts fail, the entry stays for the next startup or socket connect.
     */
    internal suspend fun sendPendingRebootCommandCallbackIfExists() {
        pendingRebootCallbackMutex.withLock {
            val pending = pendingCommandCallbackStore.getPendingRebootCallback() ?: return
            var lastError: Throwable? = null

            repeat(REBOOT_CALLBACK_MAX_ATTEMPTS) { index ->
                val nowMs = System.currentTimeMillis()
                val successDurationMs = (nowMs - pending.receivedAtMs).coerceAtLeast(0)
                val payload = DeviceCommandCallbackRequest(
                    callback_uuid = pending.callbackUuid,
                    command_id = pending.commandId,
                    serial_no = pending.serialNo ?: getDeviceSerialNumber().ifBlank { null },
                    device_id = pending.deviceId,
                    correlation_id = pending.correlationId,
                    result_status = "SUCCESS",
                    result_code = "OK",
                    result_message = "Reboot completed",
                    occurred_at_device = formatIsoTimestamp(nowMs),
                    payload = DeviceCommandCallbackPayload(
                        action_type = "reboot",
                        latency_ms = successDurationMs
                    )
                )

                val sendResult = deviceRepository.sendDeviceCommandCallback(payload)
                if (sendResult.isSuccess) {
                    pendingCommandCallbackStore.clearPendingRebootCallback()
                    android.util.Log.d(
                        "NSignageApplication",
                        "Reboot callback sent for command_id=${pending.commandId} attempt=${index + 1}"
                    )
                    // A non-local return through the inline repeat and withLock. withLock releases
                    // the mutex on the way out.
                    return
                }

                lastError = sendResult.exceptionOrNull()
                android.util.Log.w(
                    "NSignageApplication",
                    "Reboot callback failed for command_id=${pending.commandId} attempt=${index + 1}",
                    lastError
                )

                // Waits only after attempts 1 to 5. Example: index 3 gives 1000 shl 3 = 8000 ms.
                if (index < 5) {
                    val delayMs = (REBOOT_CALLBACK_INITIAL_DELAY_MS shl index)
                        .coerceAtMost(REBOOT_CALLBACK_MAX_DELAY_MS)
                    kotlinx.coroutines.delay(delayMs)
                }
            }
        }
    }

    /**
     * The comparison is against the trimmed serial or ANDROID_ID fallback. Example: on "ABC", a
     * null or blank serialNo and "ABC" are accepted, while "XYZ" is logged and rejected.
     */
    private fun shouldHandleCacheControlCommand(command: CacheControlCommandRequest): Boolean {
        val serial = getDeviceSerialNumber()
        val accept = command.serialNo.isNullOrBlank() || command.serialNo == serial
        if (!accept) {
            android.util.Log.d(TAG, "Ignoring cache control for serial=${command.serialNo}")
        }
        return accept
    }

    /**
     * A new SimpleDateFormat is built per call because the class is not thread-safe and callers
     * run on several IO coroutines. XXX writes the default zone's offset as ±HH:MM, or Z for UTC.
     */
    private fun formatIsoTimestamp(timestampMs: Long): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }
        return formatter.format(Date(timestampMs))
    }

    /**
     * Android calls onTerminate only in emulated process environments, not on production devices.
     * applicationScope is cancelled first, which is why the termination log below uses a fresh IO
     * scope.
     */
    override fun onTerminate() {
        super.onTerminate()
        applicationJob.cancel()
        contentUpdateTimeoutJob?.cancel()
        
        // Cleanup managers
        socketManager?.cleanup()
        deviceDisplayManager?.cleanup()
        devicePairingManager?.cleanup()
        contentFlowManager?.cleanup()
        programScheduleManager?.cleanup()
        logRetentionManager?.cleanup()
        systemLogManager?.cleanup()
        SocketManager.cleanup()
        DeviceDisplayManager.cleanup()
        FileManager.cleanup()
        PlayableListManager.cleanup()
        TemplateLayoutRenderer.cleanup()
        ContentFlowManager.cleanup()
        ProgramScheduleManager.cleanup()
        PlaybackLoggingManager.cleanup()
        
        // Log app termination
        CoroutineScope(Dispatchers.IO).launch {
            deviceLoggingManager?.logEvent(
                serialNumber = Device.getSerialNumber(this@NSignageApplication),
                eventType = "APP_TERMINATED",
                eventCategory = "SYSTEM",
                eventDescription = "Application terminated by system"
            )
        }
    }
}
