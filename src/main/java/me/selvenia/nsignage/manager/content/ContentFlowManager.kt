/*
 * Drives content startup: it refreshes network reachability, fetches the program list from the CMS
 * with a timeout that depends on the deployment mode, caches that list, builds playables,
 * downloads them and hands the active programs to the playlist and the schedule monitor before
 * asking the application to start playback. When the CMS cannot be used, the same
 * download-and-apply path runs on cached programs, without per-percent status text. One download
 * job slot is shared by the foreground and background flows, and starting either requests
 * cancellation of the previous job. Results reach the UI through nullable callback properties.
 */
package me.selvenia.nsignage.manager.content

import android.content.Context
import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import me.selvenia.nsignage.NSignageApplication
import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.helper.ScheduleValidator
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.model.data.DeploymentMode
import me.selvenia.nsignage.model.data.DownloadProgress
import me.selvenia.nsignage.model.data.NetworkReachability
import me.selvenia.nsignage.model.data.Program

/**
 * ContentFlowManager - Manages the complete content download and validation flow
 *
 * Responsibilities:
 * - program list fetch from CMS v3 (via PlayableLoadingManager)
 * - Download assigned content (via FileManager)
 * - Display loading status and progress
 * - Provide offline mode fallback
 */
class ContentFlowManager private constructor(private val context: Context) {

  companion object {

    private const val TAG = "ContentFlowManager"

    /**
     * Volatile together with the synchronized re-check in getInstance means concurrent first calls
     * create only one manager.
     */
    @Volatile private var INSTANCE: ContentFlowManager? = null

    fun getInstance(context: Context): ContentFlowManager {
      return INSTANCE
          ?: synchronized(this) {
            // The application context is stored, so the singleton does not hold on to an Activity
            // that created it.
            INSTANCE ?: ContentFlowManager(context.applicationContext).also { INSTANCE = it }
          }
    }

    /**
     * Cancels the running job and the manager's own scope, then drops the instance so the next
     * getInstance builds a manager with a fresh scope; unlike the instance cleanup, it does not
     * clear the callbacks.
     */
    fun cleanup() {
      INSTANCE?.destroy()
      INSTANCE = null
    }
  }

  // ========== STATE MANAGEMENT ==========

  private var currentDownloadJob: Job? = null

  // ========== CALLBACKS ==========
  var onDownloadProgress: ((DownloadProgress) -> Unit)? = null
  /**
   * Every callback is optional and invoked with ?.invoke, so an unset or cleared callback is
   * skipped.
   */
  var onStatusMessageChanged: ((String) -> Unit)? = null
  var onNoContentAvailable: (() -> Unit)? = null
  var onErrorOccurred: ((String) -> Unit)? = null

  private val fileManager = FileManager.getInstance(context)

  private val playableLoadingManager = PlayableLoadingManager.getInstance(context)

  private val playableListManager = PlayableListManager.getInstance(context)

  private val programScheduleManager = ProgramScheduleManager.getInstance(context)

  private val offlineCacheManager = OfflineCacheManager.getInstance(context)

  private val networkManager = NetworkManager.getInstance(context)

  /**
   * The callbacks run on the main dispatcher. With SupervisorJob, a failed child job does not
   * cancel the scope, so later flows can still launch; only destroy cancels it.
   */
  private val downloadScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  /** Start the complete content download and validation flow. */
  fun startContentDownloadFlow(
      scope: CoroutineScope,
      onComplete: (Boolean) -> Unit,
      forceOnline: Boolean = false,
  ) {
    // Cancellation is cooperative, so the earlier job stops at its next suspension point; the
    // reference is then replaced by the new job.
    currentDownloadJob?.cancel()
    Log.d(TAG, "Starting content download flow")

    currentDownloadJob =
        downloadScope.launch {
          try {
            onStatusMessageChanged?.invoke("Checking connection...")
            // The function suspends until reachability is refreshed, so the snapshot read next
            // reflects the current check.
            networkManager.refreshReachabilityAndAwait("content_download_start")

            val reachability = networkManager.snapshot.reachability
            val contentSuccess =
                when {
                  // When forceOnline is set, a fetch is attempted whatever the reachability, with
                  // cache fallback disabled. Example: forceOnline with LOCAL_ONLY makes isCmsReady
                  // fail inside the sync, which returns NETWORK, so contentSuccess is false.
                  reachability == NetworkReachability.CMS_READY ||
                      forceOnline -> fetchProgramsDownloadAndValidate(fallbackToCacheOnFailure = !forceOnline)
                  reachability == NetworkReachability.LOCAL_ONLY -> {
                      onStatusMessageChanged?.invoke(offlineStatusMessage())
                      loadFromOfflineCache()
                  }
                  else -> {
                      onStatusMessageChanged?.invoke("No network — using cached content")
                      loadFromOfflineCache()
                  }
                }

            // onComplete runs inside downloadScope on the main dispatcher.
            onComplete(contentSuccess)
          } catch (e: CancellationException) {
            Log.d(TAG, "Download cancelled", e)
              // Cancellation is rethrown so the job ends as cancelled instead of falling into the
              // generic handler and loading the cache.
              throw e
          } catch (e: Exception) {
            Log.e(TAG, "Unexpected error during download", e)
            // A forced online attempt reports the error and false. Otherwise the completion result
            // is whatever loading the offline cache yields.
            if (forceOnline) {
              onErrorOccurred?.invoke("Unexpected error: ${e.message}")
              onComplete(false)
            } else {
              onComplete(loadFromOfflineCache())
            }
          }
        }
  }

  /** Sync programs from CMS v3, download playables, and prepare playback queue.
     * @return true only when download validation passed.*/
  suspend fun fetchProgramsDownloadAndValidate(fallbackToCacheOnFailure: Boolean = true): Boolean =
      syncProgramsDownloadAndValidate(fallbackToCacheOnFailure) == PrefetchDownloadResult.SUCCESS

  /** Prefetch-only path; never falls back to the offline cache. */
  suspend fun prefetchProgramsDownloadAndValidate(): PrefetchDownloadResult =
      syncProgramsDownloadAndValidate(fallbackToCacheOnFailure = false)

  /**
   * Maps each outcome to a PrefetchDownloadResult. Example: with fallback on, CMS not ready and a
   * cache whose content downloads successfully, the result is SUCCESS even though nothing was
   * fetched.
   */
  private suspend fun syncProgramsDownloadAndValidate(
      fallbackToCacheOnFailure: Boolean
  ): PrefetchDownloadResult {
    if (!networkManager.isCmsReady()) {
      Log.w(TAG, "CMS not reachable for program list sync")
      return if (fallbackToCacheOnFailure && loadFromOfflineCache()) {
        PrefetchDownloadResult.SUCCESS
      } else {
        PrefetchDownloadResult.NETWORK
      }
    }

    // The program list request timeout depends on the deployment mode.
    val timeoutMs = when (AppConfig.deploymentMode) {
        // These timeouts cover only the program list request, not the file downloads that follow
        // it.
        DeploymentMode.ON_PREM -> 8_000L
        DeploymentMode.SAAS -> 10_000L
    }
    try {
      val programs =
          withTimeout(timeoutMs) {
            // getOrNull turns a failed Result into null, so request errors and a null list take
            // the same branch below.
            playableLoadingManager.loadPrograms().getOrNull()
          }

      if (programs == null) {
        Log.w(TAG, "program/list/v3 failed")
        return when {
          !fallbackToCacheOnFailure -> PrefetchDownloadResult.NETWORK
          else -> {
            val fromCache = loadFromOfflineCache()
            if (fromCache) PrefetchDownloadResult.SUCCESS else PrefetchDownloadResult.NETWORK
          }
        }
      }

      // The list is cached before any download starts, so the cache holds the newest list even
      // when the download later fails.
      offlineCacheManager.saveProgramsToCache(programs)
      return processProgramsResult(programs)
    } catch (e: TimeoutCancellationException) {
      Log.w(TAG, "program/list/v3 timed out after ${timeoutMs}ms")
      return when {
        !fallbackToCacheOnFailure -> PrefetchDownloadResult.NETWORK
        loadFromOfflineCache() -> PrefetchDownloadResult.SUCCESS
        else -> PrefetchDownloadResult.NETWORK
      }
    }
  }

  private fun offlineStatusMessage(): String =
      when (AppConfig.deploymentMode) {
        DeploymentMode.ON_PREM -> "Signage server unreachable — using cached content"
        DeploymentMode.SAAS -> "CMS unreachable — using cached content"
      }

  /** Load programs from the offline cache and prepare them for playback. */
  private suspend fun loadFromOfflineCache(): Boolean {
    // A null or empty cache counts as no content: the no-content callback fires and false is
    // returned.
    val cachedPrograms = offlineCacheManager.loadProgramsFromCache()

    if (cachedPrograms.isNullOrEmpty()) {
      onStatusMessageChanged?.invoke("No cached content available")
      onNoContentAvailable?.invoke()
      return false
    }

    onStatusMessageChanged?.invoke("Using cached content (offline mode)")
    // With UI reporting off, no per-percent status text is shown, and progress is forwarded only
    // while a file is actually downloading.
    val result = applyProgramsDownloadAndPlayback(cachedPrograms, reportProgressToUi = false)
    return result == PrefetchDownloadResult.SUCCESS
  }

  private suspend fun processProgramsResult(programs: List<Program>): PrefetchDownloadResult =
      applyProgramsDownloadAndPlayback(programs, reportProgressToUi = true)

  private suspend fun applyProgramsDownloadAndPlayback(
      programs: List<Program>,
      reportProgressToUi: Boolean,
  ): PrefetchDownloadResult {
    // Handle zero-program case: start schedule monitoring for future content
    if (programs.isEmpty()) {
      // An empty list clears the playlist and monitors an empty schedule. EMPTY_PROGRAMS maps to
      // false in fetchProgramsDownloadAndValidate.
      programScheduleManager.startScheduleMonitoring(emptyList())
      playableListManager.setPrograms(emptyList())
      onStatusMessageChanged?.invoke("No programs assigned. Waiting for content...")
      onNoContentAvailable?.invoke()
      return PrefetchDownloadResult.EMPTY_PROGRAMS
    }

    val playables =
        playableListManager.buildPlayablesFromPrograms(programs)

    // Programs exist but yield no playables. Active programs are still applied and the full list
    // is monitored, so later schedule changes are tracked.
    if (playables.isEmpty()) {
      // Programs have no content - start monitoring for future updates
      val activePrograms = ScheduleValidator.filterActivePrograms(programs)
      playableListManager.setPrograms(activePrograms)
      programScheduleManager.startScheduleMonitoring(programs)
      onStatusMessageChanged?.invoke("No content available in programs.")
      onNoContentAvailable?.invoke()
      return PrefetchDownloadResult.EMPTY_PROGRAMS
    }

    onStatusMessageChanged?.invoke(
        if (reportProgressToUi) "Analyzing content..." else "Programs loaded. Checking cached files..."
    )

    val result =
        fileManager.downloadAllContent(playables) { progress ->
          if (reportProgressToUi) {
            onDownloadProgress?.invoke(progress)

            // Order matters: a retrying event shows "Network Error" even at 0%. At 37 with no
            // retry, the status is "Downloading content... 37%".
            when {
              progress.isRetrying -> onStatusMessageChanged?.invoke("Network Error")
              progress.overallProgress == 0 -> onStatusMessageChanged?.invoke("Starting download...")
              progress.overallProgress == 100 ->
                  onStatusMessageChanged?.invoke("Finishing download...")
              else -> onStatusMessageChanged?.invoke("Downloading content... ${progress.overallProgress}%")
            }
          } else if (progress.isDownloading) {
            onDownloadProgress?.invoke(progress)
          }
        }

    return when {
      // On failure the playlist and schedule are left unchanged, and DOWNLOAD_FAILED is returned.
      result.isFailure -> {
        val error = result.exceptionOrNull()
        Log.e(TAG, "Download failed", error)
        onErrorOccurred?.invoke(error?.message ?: "Download failed")
        PrefetchDownloadResult.DOWNLOAD_FAILED
      }
      else -> {
        Log.d(
            TAG,
            "All assigned content downloaded and validated (${playables.size} playables)",
        )
        // Programs are applied only after every playable downloads successfully.
        applyActiveProgramsForPlayback(programs)
        PrefetchDownloadResult.SUCCESS
      }
    }
  }

  /**
   * The playlist gets only the programs that are currently active, while the monitor gets the full
   * list. If neither display has playables, the method reports waiting and skips the playback
   * start.
   */
  private fun applyActiveProgramsForPlayback(programs: List<Program>) {
    val activePrograms = ScheduleValidator.filterActivePrograms(programs)
    playableListManager.setPrograms(activePrograms)
    programScheduleManager.startScheduleMonitoring(programs)
    if (playableListManager.getMainDisplayPlayables().isEmpty() &&
        playableListManager.getSecondaryDisplayPlayables().isEmpty()
    ) {
      onStatusMessageChanged?.invoke("Content cached. Waiting for schedule...")
      onNoContentAvailable?.invoke()
      return
    }
    onProgramsReadyForPlayback()
  }

  private fun onProgramsReadyForPlayback() {
    // Playback starts only if the application context is an NSignageApplication; for any other
    // context the safe cast yields null and nothing starts.
    onStatusMessageChanged?.invoke("Content ready. Starting playback...")
    (context.applicationContext as? NSignageApplication)?.startPlaybackWhenContentReady()
  }

  /** Start silent background content update */
  fun startContentUpdateInBackground(
      scope: CoroutineScope,
      onComplete: (Boolean) -> Unit,
  ) {
    // This uses the same job slot, so a background update also cancels a running foreground flow.
    currentDownloadJob?.cancel()
    Log.d(TAG, "Starting background content update")

    currentDownloadJob =
        downloadScope.launch {
          try {
            networkManager.refreshReachabilityAndAwait("background_content_update")
            if (!networkManager.isCmsReady()) {
              // Completion is delivered through the caller's scope rather than downloadScope.
              scope.launch { onComplete(false) }
              return@launch
            }

            // This request is not wrapped in withTimeout, unlike the foreground path.
            val programsResult = playableLoadingManager.loadPrograms()
            val programs = programsResult.getOrNull()
            if (programs == null) {
              scope.launch { onComplete(false) }
              return@launch
            }

            // The list is cached before the empty check, so an empty list is cached as well.
            offlineCacheManager.saveProgramsToCache(programs)

            if (programs.isEmpty()) {
              programScheduleManager.startScheduleMonitoring(emptyList())
              playableListManager.setPrograms(emptyList())
              // The empty state is applied, but the update reports false.
              scope.launch { onComplete(false) }
              return@launch
            }

            val contentToDownload =
                playableListManager.buildPlayablesFromPrograms(programs)

            if (contentToDownload.isEmpty()) {
              val activePrograms = ScheduleValidator.filterActivePrograms(programs)
              playableListManager.setPrograms(activePrograms)
              programScheduleManager.startScheduleMonitoring(programs)
              // Programs without playables still count as a successful update.
              scope.launch { onComplete(true) }
              return@launch
            }

            val downloadResult =
                fileManager.downloadAllContent(contentToDownload) { _ ->
                  // Discard progress for background downloads
                }

            // On success the programs are applied without the display check or the playback start
            // used by the foreground path.
            if (downloadResult.isSuccess) {
              val activePrograms =
                  ScheduleValidator.filterActivePrograms(programs)
              playableListManager.setPrograms(activePrograms)
              programScheduleManager.startScheduleMonitoring(programs)

              scope.launch { onComplete(true) }
            } else {
              scope.launch { onComplete(false) }
            }
          } catch (e: CancellationException) {
            // Cancellation propagates, so onComplete is not called for a cancelled update.
            throw e
          } catch (e: Exception) {
            // Any other error reports false, with no fallback to the offline cache.
            scope.launch { onComplete(false) }
          }
        }
  }

  /**
   * This is false when no job has been started and once the last job completes or is cancelled.
   */
  fun isDownloadInProgress(): Boolean = currentDownloadJob?.isActive == true

  /**
   * The job and scope are left running; only destroy, reached through the companion cleanup,
   * cancels them.
   */
  fun cleanup() {
    // Callbacks are cleared even while a download runs, so a running flow never reports to a
    // screen that is gone.
    onStatusMessageChanged = null
    onNoContentAvailable = null
    onErrorOccurred = null
    onDownloadProgress = null
  }

  private fun destroy() {
    currentDownloadJob?.cancel()
    // Once the scope is cancelled, later launches on it never run, so this manager is discarded by
    // the companion cleanup right after.
    downloadScope.cancel()
  }
}
