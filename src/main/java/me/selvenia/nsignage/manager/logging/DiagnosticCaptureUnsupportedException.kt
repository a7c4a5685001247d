package me.selvenia.nsignage.manager.logging

/**
 * Thrown when the OBVETIA platform diagnostic APIs are not available on this device.
 */
class DiagnosticCaptureUnsupportedException(
    message: String = "OBVETIA platform diagnostic APIs are not available on this device",
    cause: Throwable? = null
) : UnsupportedOperationException(message, cause)
