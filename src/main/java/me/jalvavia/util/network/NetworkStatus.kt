/*
 * Connection states published to NetworkStatusManager, for example by NetworkMonitor.
 */
package me.jalvavia.util.network

enum class NetworkStatus {
    AVAILABLE,
    LOSING,
    LOST,
    UNAVAILABLE,
    SERVER_ERROR
}
