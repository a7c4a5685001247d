/*
 * Forwards a Socket.IO snapshot request for immediate upload, tagged with trigger "socket_request"
 * and the command's ids.
 */
package me.selvenia.nsignage

import me.selvenia.nsignage.model.data.SnapshotRequestCommand

/**
 * Handle immediate snapshot upload requests from Socket.IO.
 */
internal suspend fun NSignageApplication.handleSnapshotRequest(command: SnapshotRequestCommand) {
    deviceSnapshotManager.sendSnapshotNow(
        trigger = "socket_request",
        commandId = command.commandId,
        correlationId = command.correlationId
    )
}
