/*
 * Reply to a command acknowledgement: a status and an optional message.
 */
package me.selvenia.nsignage.model.data

data class DeviceCommandAckResponse(
    val status: String,
    val message: String? = null,
)
