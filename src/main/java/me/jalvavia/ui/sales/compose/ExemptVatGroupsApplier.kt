package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.sync.SyncVatGroup

/**
 * Publishes the loaded zero-VAT groups to the view model's state.
 */
internal class ExemptVatGroupsApplier(
    private val model: InvoiceViewModel,
    private val groups: List<SyncVatGroup>,
) {

    operator fun invoke() {
        // Replaces the whole list; an empty list clears any previously published groups.
        model._zeroVatGroups.value = groups
    }

}
