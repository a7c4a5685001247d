package me.selvenia.nsignage

import android.util.Log
import me.selvenia.nsignage.model.data.DeviceScheduleData

/**
 * Ack + set schedule + notify. Uses command_id (not id).
 */
suspend fun NSignageApplication.handleScheduleCommand(scheduleData: DeviceScheduleData) {
    // A failed ack is only logged, and the schedule is still applied.
    val commandId = scheduleData.command_id
    if (!commandId.isNullOrBlank()) {
        deviceRepository.sendDeviceCommandAck(commandId)
            .onFailure { error ->
                Log.e("NSignageApplication", "Failed to send command ack for schedule command_id=$commandId", error)
            }
    }
    
    // With a null manager the schedule is skipped, but the callback still fires. A schedule that
    // does not parse is called back as failed.
    val scheduleResult = runCatching { deviceScheduleManager?.setDeviceSchedule(scheduleData); Unit }
    sendScheduleCommandCallback(scheduleData, scheduleResult)
}
