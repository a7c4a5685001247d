/*
 * Captures a bug report for a diagnostic log command through diagnosticLogHandler, under the label
 * "bugreport".
 */
package me.selvenia.nsignage

import me.selvenia.nsignage.model.data.DiagnosticLogCommandRequest

suspend fun NSignageApplication.handleBugReportCommand(command: DiagnosticLogCommandRequest) {
    // Skipped entirely when no handler exists, and a missing diagnostics manager becomes a failed
    // Result rather than an exception.
    diagnosticLogHandler?.handle(command, "bugreport") {
        val diagnosticsManager = deviceDiagnosticsManager
        if (diagnosticsManager == null) {
            Result.failure(IllegalStateException("DeviceDiagnosticsManager not initialized"))
        } else {
            diagnosticsManager.captureBugReport()
        }
    }
}
