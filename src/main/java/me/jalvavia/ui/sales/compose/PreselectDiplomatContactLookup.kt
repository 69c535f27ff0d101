package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Contact
import me.jalvavia.data.sales.TableDiplomatPreselect

/**
 * Resolves the contact of the kupac named by the reopened table's ORDERs,
 * together with where it was found.
 */
internal class PreselectDiplomatContactLookup(
    private val model: InvoiceViewModel,
    private val decision: TableDiplomatPreselect,
) {
    /**
     * The cast throws ClassCastException unless the decision is Resolve; the pair is the contact
     * and where it was found.
     */
    suspend operator fun invoke(): Pair<Contact?, String?> =
        model.resolveSummaryBuyerContact(
            (decision as TableDiplomatPreselect.Resolve).contactId
        )
}
