package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.invoice.RoutingStatusResponse
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.data.sales.SummaryBuyerSource
import me.jalvavia.data.sales.chooseSummaryBuyer
import me.jalvavia.data.sales.diplomatSummaryRefusal
import me.jalvavia.data.sync.InvoiceSubmissionOutcome
import me.jalvavia.data.sync.InvoiceSubmissionService
import me.jalvavia.util.log.FileLogger

class InvoiceViewModel(
    application: Application
) : AndroidViewModel(application) {

    internal val invoiceSubmissionService: InvoiceSubmissionService =
        InvoiceSubmissionService.getInstance(getApplication())
    /**
     * Decided once when the view model is built; outside table mode this stays null.
     */
    private val tableMode: TableModeContext? = if (AppConfigHolder.isTableMode()) {
        TableModeContext.getInstance(getApplication())
    } else null

    private fun closeTableAsSummary(payments: List<InvoiceRequest.PaymentItem>) {
        // Outside table mode there is nothing to close, so this returns without any error state.
        val tableMode = this.tableMode ?: return
        if (payments.isEmpty()) {
            _uiState.value = InvoiceUiState.Error("Izaberite na\u010din pla\u0107anja")
            return
        }
        val orders = _openOrders.value
        // Orders without an ikof are left out of this list but still count toward ordersTotal
        // below.
        val orderIkofs = orders.mapNotNull { it.montenegroInvoice?.ikof }
        if (orderIkofs.isEmpty()) {
            _uiState.value = InvoiceUiState.Error("Nema otvorenih narud\u017ebina za naplatu")
            return
        }
        // Total from the ORDERs themselves, not from the cart.
        val ordersTotal = orders.fold(BigDecimal.ZERO) { acc, o ->
            acc + BigDecimal.valueOf(o.totalPrice)
        }.setScale(2, RoundingMode.HALF_UP)

        // Pin the payment split to the orders' total: a single payment takes the
        // whole total, otherwise the last row takes what the other rows leave.
        val reconciled = if (payments.size == 1) {
            // The amount entered on a single payment row is ignored and replaced by the orders'
            // total.
            listOf(payments[0].copy(amount = ordersTotal))
        } else {
            val head = payments.dropLast(1)
            val headSum = head.fold(BigDecimal.ZERO) { acc, p -> acc + p.amount }
                .setScale(2, RoundingMode.HALF_UP)
            // The last row takes what is left of the orders' total, so the rows always sum to it:
            // total 25.00 with rows 10.00 and 20.00 gives 10.00 and 15.00. If the other rows
            // already exceed the total, the last row comes out zero or negative.
            val last = (ordersTotal - headSum).setScale(2, RoundingMode.HALF_UP)
            head + payments.last().copy(amount = last)
        }

        val summaryPayments = reconciled
        val summaryOrderIkofs = orderIkofs
        // Logged so that splits that don't sum to the order total can be diagnosed.
        FileLogger.i("InvoiceViewModel",
            "closeTableAsSummary: ordersTotal=$ordersTotal ikofs=${summaryOrderIkofs.size} " +
            "payments=[" + summaryPayments.joinToString { "${it.paymentMethod}=${it.amount}" } + "]"
        )

        // The buyer is chosen from the table's orders and the Pay-screen pick; a
        // pick from the Pay screen has to be accepted before the summary goes out.
        val summarySelection = summaryPayments
        val summaryBuyer = chooseSummaryBuyer(orders.map { it.contact?.id }, buyerForSubmission())
        // Returns without setting an error state when the Pay-screen buyer is not accepted.
        if (summaryBuyer.source == SummaryBuyerSource.PAYMENT && !buyerAccepted(summaryBuyer.picked)) return
        // A diplomat over orders that went at full VAT refuses the SUMMARY.
        val summaryOrdersCarryVat = tableOrdersWentWithVat(orders)
        val refusal = diplomatSummaryRefusal(summaryBuyer.picked, summaryOrdersCarryVat)
        if (refusal != null) {
            FileLogger.w(
                "InvoiceViewModel",
                "[table-pay] SUMMARY refused — a diplomat over ORDERs that went at full VAT (Q2 A)")
            _uiState.value = InvoiceUiState.Error(refusal)
            return
        }
        // Single-shot: a second tap while a submission is in flight is ignored.
        if (!_isSubmitting.compareAndSet(false, true)) {
            FileLogger.w(
                "InvoiceViewModel",
                "closeTableAsSummary IGNORED — submission in progress"
            )
            return
        }
        viewModelScope.launch { closeTableAsSummaryBody(summaryBuyer, summaryOrdersCarryVat, tableMode, summaryOrderIkofs, summarySelection) }
    }

    /**
     * Settles a table op's outcome. A routed outcome is first polled until the
     * routing yields its result; the result is then handled on the main thread.
     */
    internal suspend fun handleTableOpOutcome(
        outcome: InvoiceSubmissionOutcome,
        successText: String,
        request: InvoiceRequest? = null,
        onSuccess: () -> Unit,
    ) {
        // A routed outcome is replaced by the result of polling; every other outcome is handled as
        // it came in.
        val terminal: InvoiceSubmissionOutcome = when (outcome) {
            is InvoiceSubmissionOutcome.Online.Routed -> {
                val correlationId = outcome.correlationId
                val preSigned = outcome.preSigned
                invoiceSubmissionService.pollRouting(correlationId, preSigned)
            }
            else -> outcome
        }
        // The original outcome is passed along with the terminal one, so the body can still tell
        // that the op was routed.
        withContext(Dispatchers.Main) { handleTableOpOutcomeBody(terminal, successText, request, onSuccess, outcome) }
    }

    /**
     * Prints the routed source receipt on the IO dispatcher; leaving the screen
     * does not cancel the print.
     */
    internal fun printRoutedSourceReceipt(routing: RoutingStatusResponse) {
        // NonCancellable keeps the print running when viewModelScope is cancelled.
        viewModelScope.launch(Dispatchers.IO + NonCancellable) { printRoutedSourceReceiptBody(routing) }
    }

    /**
     * The one-shot cart-emptied notice: [lineCount] lines were cleared, and
     * [id] tells one notice from the next.
     */
    data class EmptiedCartNotice(val id: Long, val lineCount: Int)

    data class BarcodeScanFeedback(
        val message: String,
        val isSuccess: Boolean,
    )

    data class CertificateExpiryState(
        val daysLeft: Int,
        val expiryDate: String,
    )

    /**
     * A sale whose response never arrived: its key, the request as submitted,
     * and the signature of the cart it was rung from.
     */
    internal data class UnansweredSale(
        val key: String,
        val request: InvoiceRequest,
        val cartSignature: String,
    )

    /**
     * A cart that was emptied, kept with its notice, its lines and its global
     * discount so that it can be restored.
     */
    private class EmptiedCart(
        val notice: EmptiedCartNotice,
        val items: List<CartItem>,
        val globalDiscountPercent: Double,
        val restoredAt: String?,
        // Whether a submission was in flight when the cart was emptied.
        val submissionInFlight: Boolean,
    )

}
