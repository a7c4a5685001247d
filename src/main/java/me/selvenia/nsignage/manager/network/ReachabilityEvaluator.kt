/*
 * Builds a ReachabilitySnapshot for the active network. Android's connectivity service supplies
 * the link state, the transport type and OS validation. Then HEAD probes to the API base and the
 * socket host decide whether the CMS is usable. The result is CMS_READY only when both probes get
 * an HTTP answer. A live link with a failed probe gives LOCAL_ONLY, and no link gives NONE.
 */
package me.selvenia.nsignage.manager.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.model.data.ConnectionType
import me.selvenia.nsignage.model.data.DeploymentMode
import me.selvenia.nsignage.model.data.NetworkReachability
import me.selvenia.nsignage.model.data.ReachabilitySnapshot
import okhttp3.OkHttpClient
import okhttp3.Request

class ReachabilityEvaluator(
    private val context: Context,
    private val deploymentMode: DeploymentMode,
) {
    suspend fun evaluate(): ReachabilitySnapshot = withContext(Dispatchers.IO) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        val connected = activeNetwork != null && capabilities != null
        val connectionType = capabilities.readLinkType()
        // validatedByOs needs both INTERNET and VALIDATED. A network the OS has not validated
        // reports false, even if the probes below succeed.
        val internetDetected = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        if (!connected) {
            return@withContext ReachabilitySnapshot(
                reachability = NetworkReachability.NONE,
                linkType = ConnectionType.NONE,
                linkUp = false,
                validatedByOs = false,
                cmsProbeOk = false,
                socketProbeOk = false,
                lastProbeAtMs = System.currentTimeMillis(),
            )
        }

        var socketReachable = false
        var cmsReachable = false
        var lastErrorCode: String? = null

        // probeUrl already turns IOException into false, so this catch sees only other exceptions,
        // such as an invalid URL. If the CMS probe throws, the socket probe is skipped and both
        // flags stay false.
        try {
            cmsReachable = probeUrl(AppConfig.API_BASE_URL)
            socketReachable = probeUrl(AppConfig.SOCKET_HOST)
        } catch (error: Exception) {
            lastErrorCode = error.message
        }

        // An exception message takes precedence, then a CMS failure, then a socket failure. For
        // example, CMS ok and socket failed gives socket_unreachable, while a caught exception
        // with a null message becomes cms_unreachable.
        if (!cmsReachable && lastErrorCode == null) {
            lastErrorCode = "cms_unreachable"
        } else if (cmsReachable && !socketReachable && lastErrorCode == null) {
            lastErrorCode = "socket_unreachable"
        }

        val reachability = if (cmsReachable && socketReachable) {
            NetworkReachability.CMS_READY
        } else {
            NetworkReachability.LOCAL_ONLY
        }

        return@withContext ReachabilitySnapshot(
            reachability = reachability,
            linkType = connectionType,
            linkUp = true,
            validatedByOs = internetDetected,
            cmsProbeOk = cmsReachable,
            socketProbeOk = socketReachable,
            lastProbeAtMs = System.currentTimeMillis(),
            lastError = if (reachability == NetworkReachability.CMS_READY) null else lastErrorCode,
        )
    }

    fun programListTimeoutMs(): Long = when (deploymentMode) {
        DeploymentMode.ON_PREM -> 8_000L
        DeploymentMode.SAAS -> 10_000L
    }

    /**
     * Built once, on the first probe. On-prem starts from the shared OkHTTPManager client so its
     * settings carry over, while SaaS starts from a fresh builder.
     */
    private val probeClient: OkHttpClient by lazy {
        val timeouts = probeTimeouts()
        val builder = when (deploymentMode) {
            DeploymentMode.ON_PREM -> OkHTTPManager.getInstance().httpClient.newBuilder()
            DeploymentMode.SAAS -> OkHttpClient.Builder()
        }

        builder
            .connectTimeout(timeouts.connectSec, TimeUnit.SECONDS)
            .readTimeout(timeouts.readSec, TimeUnit.SECONDS)
            .writeTimeout(timeouts.readSec, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    private fun probeTimeouts(): ProbeTimeouts = when (deploymentMode) {
        DeploymentMode.ON_PREM -> ProbeTimeouts(connectSec = 3L, readSec = 3L)
        DeploymentMode.SAAS -> ProbeTimeouts(connectSec = 5L, readSec = 5L)
    }

    private fun NetworkCapabilities?.readLinkType(): ConnectionType {
        if (this == null) {
            return ConnectionType.NONE
        }

        return when {
            // Checks run in order, so a network with both Ethernet and Wi-Fi transports reports
            // ETHERNET. Any other transport maps to NONE while linkUp stays true.
            hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.ETHERNET
            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.MOBILE
            else -> ConnectionType.NONE
        }
    }

    private fun probeUrl(baseUrl: String): Boolean {
        // A base without a trailing slash gets one, so the HEAD request always targets the base
        // path itself.
        val normalized = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return try {
            val request = Request.Builder()
                .url(normalized)
                .head()
                .build()
            // Any HTTP status means the host answered
            probeClient.newCall(request).execute().use { response ->
                response.code in 100..599
            }
        } catch (_: IOException) {
            // Timeouts, refused connections and DNS failures arrive as IOException and count as
            // unreachable.
            false
        }
    }

    private data class ProbeTimeouts(
        val connectSec: Long,
        val readSec: Long,
    )
}
