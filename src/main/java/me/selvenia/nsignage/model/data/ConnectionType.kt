/*
 * Enumerates network link kinds, keeping NONE and UNKNOWN as separate cases.
 */
package me.selvenia.nsignage.model.data

enum class ConnectionType {
    NONE,
    WIFI,
    ETHERNET,
    MOBILE,
    UNKNOWN
}
