package me.selvenia.nsignage.model.data

/**
 * Request body for acknowledging an app release job.
 */
data class AppReleaseJobAckRequest(
    val job_id: String,
    val device_id: Int,
    val success: Boolean,
    val installed_version_code: Int,
    val error_code: String? = null,
    val error_message: String? = null,
    val ack_payload: Map<String, @JvmSuppressWildcards Any>? = null,
)
