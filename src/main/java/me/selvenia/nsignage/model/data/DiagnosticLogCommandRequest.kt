/*
 * Carries the identifiers and options of one diagnostic log request; receivedAtMs defaults to the
 * clock at construction, in milliseconds.
 */
package me.selvenia.nsignage.model.data

data class DiagnosticLogCommandRequest(
    val serialNo: String?,
    val commandId: String?,
    val correlationId: String?,
    val uploadUrl: String? = null,
    val includeEvents: Boolean = false,
    val receivedAtMs: Long = System.currentTimeMillis(),
)
