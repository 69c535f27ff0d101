package me.jalvavia.data.sync

/**
 * A switch that makes the outbox behave as if the device were offline, for trying the offline
 * paths on a connected device. Off unless something turns it on.
 */
object OfflineSimulator {
    @Volatile
    var isOffline: Boolean = false
}
