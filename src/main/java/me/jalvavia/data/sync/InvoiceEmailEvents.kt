package me.jalvavia.data.sync

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Broadcasts invoice-email delivery results to collectors; when the buffer is full the
 * oldest pending result is dropped.
 */
object InvoiceEmailEvents {
    /**
     * Eight slots absorb bursts for slow collectors.
     */
    private val _results = MutableSharedFlow<InvoiceEmailResult>(
        replay = 0, extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val results: SharedFlow<InvoiceEmailResult> = _results
    /**
     * tryEmit never suspends; with no collector the result is lost, since nothing is replayed.
     */
    fun emit(result: InvoiceEmailResult) { _results.tryEmit(result) }
}
