package me.selvenia.nsignage.model.data

/**
 * raw 소켓 페이로드를 PrefetchSocketData 로 정규화한다. 구조가 깨졌거나 PREFETCH 가 아니면 null.
 */
fun parsePrefetchSocketMessage(messageObj: Map<*, *>): PrefetchSocketData? {
    val innerData = messageObj["data"] as? Map<*, *> ?: return null
    // toString() accepts any non-null value, so a non-string job_id still passes.
    val jobId = innerData["job_id"]?.toString() ?: return null
    val releaseId = innerData["release_id"]?.toString() ?: return null
    val jobType = innerData["job_type"]?.toString() ?: return null
    // Exact, case-sensitive match; any other job type yields null.
    if (jobType != "PREFETCH") return null
    return PrefetchSocketData(jobId, releaseId, jobType)
}
