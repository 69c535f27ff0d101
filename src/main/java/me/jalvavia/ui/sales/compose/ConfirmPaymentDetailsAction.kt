/*
 * Click handler for the payment details form. If a required buyer is missing, it marks the buyer
 * field as attempted, logs the tap and scrolls the form to the top. Otherwise it reads the note,
 * dates and tax period from the Compose states and passes them to onConfirm as PaymentDetailsData.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.util.log.FileLogger

internal class ConfirmPaymentDetailsAction(
    private val missingBuyer: Boolean,
    private val invoiceType: InvoiceType,
    private val scope: CoroutineScope,
    private val onConfirm: (PaymentDetailsData) -> Unit,
    private val selectedCustomer: Contact?,
    private val buyerAttemptedState: MutableState<Boolean>,
    private val formScroll: ScrollState,
    private val noteState: MutableState<String>,
    private val paymentDateState: MutableState<LocalDate>,
    private val transactionDateState: MutableState<LocalDate>,
    private val taxPeriodState: MutableState<YearMonth>
) : Function0<Unit> {
    override fun invoke() {
        if (missingBuyer) {
            // Flag the missing buyer instead of confirming
            buyerAttemptedState.value = true
            FileLogger.i("PaymentDetails", "[pay-details] Izdaj tapped without the kupac this payment needs (" + invoiceType.name + ") — Kupac marked, nothing sent")
            // animateScrollTo suspends, so it is launched in the passed scope and scrolls the form
            // to offset 0.
            scope.launch { formScroll.animateScrollTo(0) }
        }
        else {
            val note = noteState.value
            // A blank or whitespace-only note is sent as null. All states are read at tap time, so
            // the latest edits are used.
            onConfirm(PaymentDetailsData(selectedCustomer, if (note.isNotBlank()) note else null, paymentDateState.value, transactionDateState.value, taxPeriodState.value))
        }
    }
}
