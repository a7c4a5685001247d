/*
 * Creates a debug log file for a diagnostic log command through diagnosticLogHandler, under the
 * label "debug_log".
 */
package me.selvenia.nsignage

import me.selvenia.nsignage.model.data.DiagnosticLogCommandRequest

suspend fun NSignageApplication.handleDebugLogCommand(command: DiagnosticLogCommandRequest) {
    diagnosticLogHandler?.handle(command, "debug_log") {
        val logManager = systemLogManager
        // A missing SystemLogManager is reported as a failed Result instead of throwing.
        if (logManager == null) {
            Result.failure(IllegalStateException("SystemLogManager not initialized"))
        } else {
            // The command's includeEvents flag is passed straight to createDebugLogFile.
            logManager.createDebugLogFile(command.includeEvents)
        }
    }
}
