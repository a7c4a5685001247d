/*
 * Device check result: a status, plus nullable data, message, numeric code and error code.
 */
package me.selvenia.nsignage.model.data

data class DeviceCheckResponse(
    val status: String,
    val data: DeviceData?,
    val message: String?,
    val code: Int? = null,
    val error_code: String? = null,
)
