/*
 * Broadcasts table events to whoever is collecting `events` at that moment. With no replay, a late
 * subscriber never sees events emitted before it subscribed.
 */
package me.jalvavia.data.sync

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class TablesEventBus {
    /**
     * The single spare buffer slot plus DROP_OLDEST means emit never suspends and tryEmit always
     * returns true, but a slow collector can lose older events.
     */
    private val _events = MutableSharedFlow<TablesEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<TablesEvent> = _events.asSharedFlow()

    suspend fun emit(event: TablesEvent) {
        _events.emit(event)
    }

    fun tryEmit(event: TablesEvent): Boolean = _events.tryEmit(event)
}
