package me.selvenia.nsignage.model.data

/**
 * release job ack 요청 본문.
 */
data class ReleaseJobAckRequest(
    val job_id: String,
)
