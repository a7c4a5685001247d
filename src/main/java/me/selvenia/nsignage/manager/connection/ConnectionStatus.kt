package me.selvenia.nsignage.manager.connection

/**
 * Connection status enum with three states
 */
enum class ConnectionStatus {
    /**
     * GREEN is the only status whose indicator auto-hides.
     */
    GREEN,  // CMS reachable and WebSocket connected
    YELLOW, // Link up, but local only, connecting or waiting to reconnect
    RED     // Link down or no usable connection
}
