/*
 * Settles a repeated payment of an unanswered sale: if pos-be found it and the cart is unchanged,
 * it is completed rather than issued again; otherwise the reminder is shown.
 */
package me.jalvavia.ui.sales.compose

import me.jalvavia.data.sync.UnansweredSaleAnswer
import me.jalvavia.util.log.FileLogger

internal class ProceedInvoiceCreationRecovery(
    private val model: InvoiceViewModel,
    private val sale: InvoiceViewModel.UnansweredSale,
    private val answer: UnansweredSaleAnswer,
    private val uiBefore: InvoiceUiState,
    private val armed: UnknownOutcomeGuard.Armed,
) {
    suspend operator fun invoke() {
        // The cart is the same only if the same unanswered sale is still pending and the signature
        // of the cart lines plus the global discount still matches.
        val stillThisCart = model.unansweredSale == sale &&
            model.cartSignature(
                model._cart.value,
                model._globalDiscountPercent.value.toDouble(),
            ) == sale.cartSignature
        if (answer is UnansweredSaleAnswer.Found && stillThisCart) {
            FileLogger.i(
                "InvoiceViewModel",
                "[unknown-outcome] pos-be found the unanswered sale " +
                    "(${answer.response.invoiceNumber}) when its cart was paid " +
                    "again — completing it instead of issuing it again, no " +
                    "reminder (key=${sale.key})",
            )
            model.completeUnansweredSale(sale, answer.response, true)
        } else {
            // Restores the UI state captured before this attempt, then reminds about the unknown
            // outcome.
            model._uiState.value = uiBefore
            model.showUnknownOutcomeReminder(armed, answer)
        }
    }
}
