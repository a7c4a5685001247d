/*
 * Exception carrying a nullable error code; a null message falls back to "Device check failed".
 */
package me.selvenia.nsignage.model.data

class DeviceCheckFailedException(
    message: String?,
    val error_code: String?,
) : Exception(message ?: "Device check failed")
