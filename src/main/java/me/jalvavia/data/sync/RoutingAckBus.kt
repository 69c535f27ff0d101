package me.jalvavia.data.sync

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import me.jalvavia.data.model.invoice.FullInvoice

/**
 * In-memory bus for POS replies on the BT persistent connection.
 *
 * No persistence — events are best-effort. The last 16 events are replayed
 * to new collectors; when the buffer is full the oldest event is dropped.
 */
class RoutingAckBus {

    data class Ack(
        val type: String,
        val correlationId: String,
        val success: Boolean,
        /** POS reported the request as pending rather than completed. */
        val pending: Boolean = false,
        val invoiceNumber: String? = null,
        val ikof: String? = null,
        val fic: String? = null,
        val error: String? = null,
        val printedAt: String? = null,
        // Set on the local-print path only: whether the receipt was
        // actually printed. null on non-local-print frames.
        val printSucceeded: Boolean? = null,
        /**
         * Invoice echoed back for local printing. null on every other ack type.
         */
        val invoiceForLocalPrint: FullInvoice? = null,
    )

    /**
     * With DROP_OLDEST, tryEmit never fails or suspends, so it always returns true. Replay lets an
     * awaitFor started just after the ack was emitted still find it, but only while fewer than 16
     * later acks have arrived.
     */
    private val _events = MutableSharedFlow<Ack>(
        replay = 16,
        extraBufferCapacity = 32,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * New collectors first receive up to 16 past acks, which may answer earlier requests.
     */
    val events: SharedFlow<Ack> = _events.asSharedFlow()

    /** Publishes a POS reply frame. */
    fun tryEmit(ack: Ack): Boolean = _events.tryEmit(ack)

    /**
     * Wait for the first ack whose correlationId matches.
     * Caller is responsible for its own timeout.
     */
    suspend fun awaitFor(correlationId: String): Ack =
        _events.filter { it.correlationId == correlationId }.first()
}
