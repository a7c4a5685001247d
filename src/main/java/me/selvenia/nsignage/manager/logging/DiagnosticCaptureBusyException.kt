package me.selvenia.nsignage.manager.logging

/**
 * Thrown when a diagnostic capture is already in progress.
 */
class DiagnosticCaptureBusyException(
    message: String = "Capture already in progress"
) : Exception(message)
