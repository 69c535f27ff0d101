package me.jalvavia.ui.sales.compose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.data.sales.TableDiplomatPreselect
import me.jalvavia.data.sales.tableDiplomatToChoose
import me.jalvavia.util.log.FileLogger

/**
 * A reopened table whose ORDERs name one diplomat kupac gets that contact
 * chosen as the buyer for the next round, unless the kupac is not found,
 * a buyer was already chosen, or the contact has no tax card.
 */
internal class PreselectTableDiplomatJob(
    private val decision: TableDiplomatPreselect,
    private val model: InvoiceViewModel,
) {
    suspend operator fun invoke() {
        // Only the lookup runs on Dispatchers.IO; the choice and the state changes after it run on
        // the caller's context.
        val (contact, from) =
            withContext(Dispatchers.IO) { PreselectDiplomatContactLookup(model, decision)() }
        val court = tableDiplomatToChoose(
            (decision as TableDiplomatPreselect.Resolve).contactId,
            contact,
            model._selectedCustomer.value != null,
        )
        // The logged reason is rebuilt from the same inputs in this order, so any other null
        // result is logged as "no tax card".
        if (court == null) {
            FileLogger.i(
                "InvoiceViewModel",
                "[diplomat] table reopened, its ORDERs name one kupac — not " +
                    "chosen (from=$from): " + when {
                    contact == null -> "the kupac was not found"
                    model._selectedCustomer.value != null ->
                        "a buyer was chosen meanwhile"
                    else -> "no tax card"
                },
            )
        } else if (model.repriceForBuyer(court)) {
            // The buyer is set only after repricing succeeds; if repriceForBuyer returns false,
            // nothing is set or logged.
            model._selectedCustomer.value = court
            FileLogger.i(
                "InvoiceViewModel",
                "[diplomat] table reopened — its ORDERs' diplomat chosen as " +
                    "the buyer for the next round (from=$from)",
            )
        }
    }
}
