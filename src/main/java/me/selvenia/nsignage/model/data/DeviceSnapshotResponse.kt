/*
 * Reply to a snapshot: a required status and an optional message that defaults to null.
 */
package me.selvenia.nsignage.model.data

data class DeviceSnapshotResponse(
    val status: String,
    val message: String? = null
)
