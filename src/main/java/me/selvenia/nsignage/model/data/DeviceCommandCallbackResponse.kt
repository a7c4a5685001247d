/*
 * Reply to a command callback, with a required status string and an optional message.
 */
package me.selvenia.nsignage.model.data

data class DeviceCommandCallbackResponse(
    val status: String,
    val message: String? = null
)
