/*
 * Holds a volume command request whose command and correlation ids may both be null.
 */
package me.selvenia.nsignage.model.data

data class VolumeCommandRequest(
    val volume: Int,
    val commandId: String?,
    val correlationId: String?,
    val receivedAtMs: Long
)
