package me.selvenia.nsignage.model.data

/**
 * Response body for app release job acknowledgement; all fields optional.
 */
data class AppReleaseJobAckResponse(
    val ok: Boolean? = null,
    val status: String? = null,
    val error: String? = null,
)
