/*
 * Captures dumpsys output for a diagnostic log command through diagnosticLogHandler, under the
 * label "dumpsys".
 */
package me.selvenia.nsignage

import me.selvenia.nsignage.model.data.DiagnosticLogCommandRequest

suspend fun NSignageApplication.handleDumpsysCommand(command: DiagnosticLogCommandRequest) {
    diagnosticLogHandler?.handle(command, "dumpsys") {
        val diagnosticsManager = deviceDiagnosticsManager
        // A missing diagnostics manager yields a failed Result, and the whole command does nothing
        // if no handler exists.
        if (diagnosticsManager == null) {
            Result.failure(IllegalStateException("DeviceDiagnosticsManager not initialized"))
        } else {
            diagnosticsManager.captureDumpsys()
        }
    }
}
