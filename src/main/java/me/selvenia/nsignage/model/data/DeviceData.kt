/*
 * Immutable data class for one device record, holding a nested DeviceInfo and an optional Zone.
 * Copy and equality are generated.
 */
package me.selvenia.nsignage.model.data

data class DeviceData(
    val device_id: Int,
    val device_name: String,
    val description: String?,
    val pair_code: String,
    val serial_no: String,
    val device_info: DeviceInfo,
    val display_type: String,
    val status: String,
    val used: Int,
    val member_id: Int,
    val company_id: Int,
    val del_yn: String,
    val created_at: String,
    val updated_at: String,
    val zone: Zone?
)
