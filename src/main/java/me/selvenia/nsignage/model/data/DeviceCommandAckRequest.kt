/*
 * Names, by command id, the command that is being acknowledged.
 */
package me.selvenia.nsignage.model.data

data class DeviceCommandAckRequest(
    val command_id: String,
)
