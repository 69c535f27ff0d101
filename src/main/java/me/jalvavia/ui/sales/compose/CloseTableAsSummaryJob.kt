/*
 * Closes a table by building a SUMMARY request over the orders' ikofs, resolving the buyer,
 * refusing the close for a diplomat buyer at full VAT, then submitting and handing the outcome on.
 * UI callbacks run on Dispatchers.Main and the contact lookup on Dispatchers.IO, while request
 * building and submit run on the caller's dispatcher. The refusal check comes before
 * applySummaryBuyer, so a refused close never writes the request's buyer fields.
 */
package me.jalvavia.ui.sales.compose

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.sales.DiplomatPricing
import me.jalvavia.data.sales.SummaryBuyerChoice
import me.jalvavia.data.sales.applySummaryBuyer
import me.jalvavia.data.sales.diplomatSummaryRefusal
import me.jalvavia.util.buyerIdProblem
import me.jalvavia.util.stoLabel
import me.jalvavia.util.log.FileLogger

/**
 * Closes a table with one SUMMARY invoice over the selected orders, writing the orders' buyer onto it.
 * The submitting flag is cleared on every exit.
 */
internal class CloseTableAsSummaryJob(
    private val buyerChoice: SummaryBuyerChoice,
    private val ordersWentWithVat: Boolean,
    private val model: InvoiceViewModel,
    private val tm: TableModeContext,
    private val ikofs: List<String>,
    private val correctedPayments: List<InvoiceRequest.PaymentItem>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Main-thread preparation runs first, before the request or buyer exist.
            withContext(Dispatchers.Main) { model.showCreatingInvoice() }
            val request = InvoiceRequest().apply {
                businessUnitId = model.sessionManager.getBusinessUnitId()
                posTerminalId = model.sessionManager.getTerminalId()
                invType = "SUMMARY"
                tableId = tm.tableId
                selectedOrderIkofs = ikofs
                // A new random key is made on each run, so separate runs never share a routing
                // key.
                routingIdempotencyKey = UUID.randomUUID().toString()
                paymentItems = correctedPayments
                // No lines are sent; the request names the orders only through selectedOrderIkofs.
                lineItems = emptyList()
            }
            // The buyer picked when paying wins; otherwise the orders' contact is looked up, if there is one.
            val (buyer, buyerSource) = when {
                buyerChoice.picked != null -> buyerChoice.picked to "picked"
                // With no pick and no contact id there is no buyer, and the IO lookup is skipped.
                buyerChoice.contactId == null -> null to "none"
                else -> withContext(Dispatchers.IO) { model.resolveSummaryBuyerChoice(buyerChoice) }
            }
            // A looked-up buyer is only written when its id number passes the check; a picked one always is.
            val writableBuyer = buyer?.takeIf { buyerChoice.picked != null || buyerIdProblem(it) == null }
            // A diplomat buyer of the orders is refused when the orders went at full VAT.
            val refusal = diplomatSummaryRefusal(buyer.takeIf { it?.id == buyerChoice.contactId }, ordersWentWithVat)
            // The check sees the buyer only when its id equals contactId; for example, a picked
            // buyer with id 7 against contactId 9 passes null.
            if (refusal != null) {
                FileLogger.w("InvoiceViewModel", "[table-pay] SUMMARY refused \u2014 the orders' kupac is a diplomat and the ORDERs went at full VAT (Q2 A)")
                withContext(Dispatchers.Main) { model.showRefusal(refusal) }
                // Returning here skips the submit; the finally block still clears the flag.
                return
            }
            // The card comes from the contact-matching buyer even when the id check dropped that
            // buyer from writableBuyer.
            val write = applySummaryBuyer(
                req = request,
                contactId = buyerChoice.contactId,
                contact = writableBuyer,
                knownCard = DiplomatPricing.cardOf(buyer.takeIf { it?.id == buyerChoice.contactId }),
            )
            FileLogger.i(
                "InvoiceViewModel",
                "[table-pay] SUMMARY buyer: source=${buyerChoice.source} written=$write from=$buyerSource" +
                    (if (buyer != null && writableBuyer == null) " \u2014 the orders' kupac has a number the backend would refuse" else "") +
                    (if (buyerChoice.pickedIgnored) " \u2014 the kupac picked when paying is not the orders' kupac and was not used" else ""),
            )
            // The same key is stored on the request and passed to submit.
            val offlineKey = UUID.randomUUID().toString()
            request.offlineIdempotencyKey = offlineKey
            val outcome = try {
                model.invoiceSubmissionService.submit(request, offlineKey)
            } catch (e: Exception) {
                FileLogger.e("InvoiceViewModel", "closeTableAsSummary submit threw: ${e.message}", e)
                withContext(Dispatchers.Main) { model.showSummaryError(e) }
                return
            }
            // On success the ikofs are recorded as consumed and the cart is cleared.
            model.handleTableOpOutcome(
                outcome = outcome,
                successText = "${stoLabel(tm.tableLabel)} napla\u0107en",
                request = request,
                onSuccess = RecordConsumedIkofsAction(model, ikofs),
            )
        } finally {
            // Runs on every exit, including both early returns and a thrown exception.
            model._isSubmitting.value = false
        }
    }
}
