package me.jalvavia.ui.contacts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import me.jalvavia.ui.contacts.ContactFormViewModel.IdCheckRequest

/**
 * Flow that passes on only the id check requests whose value is not blank.
 */
internal class IdCheckFilterFlow(
    private val upstream: Flow<IdCheckRequest>,
) : Flow<IdCheckRequest> {
    override suspend fun collect(collector: FlowCollector<IdCheckRequest>) {
        // Each collection wraps its own collector, so the filter applies to every collector of
        // this flow.
        upstream.collect(IdCheckFilterCollector(collector))
    }
}
