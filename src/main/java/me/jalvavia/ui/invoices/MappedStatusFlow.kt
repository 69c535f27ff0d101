package me.jalvavia.ui.invoices

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow koji vrijednosti izvornog flow-a prosljeđuje preko mapirajućeg kolektora.
 */
class MappedStatusFlow(private val source: Flow<String>) : Flow<String> {
    /**
     * Each collect call wraps the given collector anew, so the source is collected once per
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) = source.collect(
        MappedStatusCollector(collector)
    )
}

/** Collector that hands each status on to [downstream]. */
internal class MappedStatusCollector(private val downstream: FlowCollector<String>) : FlowCollector<String> {
    override suspend fun emit(value: String) = downstream.emit(value)
}
