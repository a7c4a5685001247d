package me.selvenia.nsignage.manager.connection

/**
 * Data class representing current connection state
 */
data class ConnectionState(
    val status: ConnectionStatus,
    val isRetrying: Boolean,
    val connectionAttempts: Int,
    val maxAttempts: Int,
    val shouldShow: Boolean = true // Whether the connection indicator should be visible
)
