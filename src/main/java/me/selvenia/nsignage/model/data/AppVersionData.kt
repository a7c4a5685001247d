/*
 * Holds one update record's current and updated cno and version; completed_at may be null.
 */
package me.selvenia.nsignage.model.data

data class AppVersionData(
    val device_luncher_update_id: Int,
    val current_cno: Int,
    val current_app_version: String,
    val updated_cno: Int,
    val update_app_version: String,
    val completed_at: String?
)
