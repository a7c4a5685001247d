package me.selvenia.nsignage.model.data

/**
 * 네트워크 도달성 진단 스냅샷.
 */
data class ReachabilitySnapshot(
    val reachability: NetworkReachability,
    val linkType: ConnectionType,
    val linkUp: Boolean,
    val validatedByOs: Boolean,
    val cmsProbeOk: Boolean,
    val socketProbeOk: Boolean,
    val lastProbeAtMs: Long,
    val lastError: String? = null,
)
