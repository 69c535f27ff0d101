/*
 * Wraps a collector so that requests whose value is empty or only whitespace are silently dropped.
 */
package me.jalvavia.ui.contacts

import kotlinx.coroutines.flow.FlowCollector
import me.jalvavia.ui.contacts.ContactFormViewModel.IdCheckRequest

/** Collector decorator: forwards non-blank values and drops blanks. */
internal class IdCheckFilterCollector(
    private val collector: FlowCollector<IdCheckRequest>,
) : FlowCollector<IdCheckRequest> {
    override suspend fun emit(value: IdCheckRequest) {
        // For example, "  " is dropped and "123" is emitted unchanged.
        if (value.value.isNotBlank()) collector.emit(value)
    }
}
