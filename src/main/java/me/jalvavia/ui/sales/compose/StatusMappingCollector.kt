package me.jalvavia.ui.sales.compose

import kotlinx.coroutines.flow.FlowCollector

import me.jalvavia.data.database.entity.PrintQueueEntry

/** Forwarding collector — forwards the entry's status, or null when there is no entry. */
internal class StatusMappingCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<PrintQueueEntry?> {
    /**
     * A null entry becomes a null status. Emissions pass on in order and suspend with the
     * downstream collector.
     */
    override suspend fun emit(value: PrintQueueEntry?) {
        collector.emit(value?.status)
    }
}
