/*
 * Carries only a serial number, the same shape as AppVersionRequest.
 */
package me.selvenia.nsignage.model.data

data class UpdateCompleteRequest(
    val serial_no: String
)
