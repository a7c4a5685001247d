/*
 * Reports whether a release job succeeded, with optional error details and an ack payload.
 */
package me.selvenia.nsignage.model.data

data class ReleaseJobCallbackRequest(
    val job_id: String,
    val success: Boolean,
    val error_code: String? = null,
    val error_message: String? = null,
    val ack_payload: Map<String, Any?>? = null,
)
