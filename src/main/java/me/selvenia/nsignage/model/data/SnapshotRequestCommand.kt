/*
 * Snapshot request command; every field is nullable, and both ids default to null.
 */
package me.selvenia.nsignage.model.data

data class SnapshotRequestCommand(
    val serialNo: String?,
    val deviceId: Int?,
    val commandId: String? = null,
    val correlationId: String? = null,
)
