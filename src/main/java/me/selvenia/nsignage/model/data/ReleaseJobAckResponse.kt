/*
 * Reply to a release job ack; every field is optional and defaults to null.
 */
package me.selvenia.nsignage.model.data

data class ReleaseJobAckResponse(
    val ok: Boolean? = null,
    val status: String? = null,
    val error: String? = null,
)
