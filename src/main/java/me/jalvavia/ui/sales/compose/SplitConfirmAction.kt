package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.math.BigDecimal
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.util.log.FileLogger

/**
 * Confirm action of the split payment dialog. [splitConfirmDecision] decides whether the
 * entries are sent, whether the missing buyer is flagged, or whether the tap is ignored
 * because the entries do not add up to the total.
 */
internal class SplitConfirmAction(
    private val totalAmount: BigDecimal,
    private val onConfirm: (List<InvoiceRequest.PaymentItem>) -> Unit,
    private val paymentEntries: MutableState<List<SplitPaymentEntry>>,
    private val currentCustomer: State<Contact?>,
    private val buyerAttempted: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The decision reads the entries at tap time, and the buyer counts as present only when
     * currentCustomer holds a non-null value.
     */
    override fun invoke() {
        when (
            splitConfirmDecision(
                paymentEntries.value,
                totalAmount,
                currentCustomer.value != null,
            )
        ) {
            // The entries are read again here and converted with splitPaymentItems before being
            // passed on.
            SplitConfirm.SEND -> onConfirm(splitPaymentItems(paymentEntries.value))
            SplitConfirm.MARK_KUPAC -> {
                // Only the flag changes; nothing is sent.
                buyerAttempted.value = true
                FileLogger.i(
                    "SplitPayment",
                    "[split] Potvrdi tapped without the kupac a leg needs — banner marked, nothing sent",
                )
            }
            // Nothing is sent and no state changes.
            SplitConfirm.NOT_READY -> FileLogger.w(
                "SplitPayment",
                "[split] Potvrdi tap ignored: the legs do not add up to the total (X41)",
            )
            else -> Unit
        }
    }
}
