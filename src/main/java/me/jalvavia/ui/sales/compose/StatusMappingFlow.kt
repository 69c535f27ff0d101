package me.jalvavia.ui.sales.compose

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import me.jalvavia.data.database.entity.PrintQueueEntry

/** Map a nullable PrintQueueEntry flow into `Flow<String?>` of `.status` values. */
internal class StatusMappingFlow(
    private val source: Flow<PrintQueueEntry?>,
) : Flow<String?> {
    /**
     * Each collect starts a fresh collection of source. Nothing is cached or shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(StatusMappingCollector(collector))
    }
}
