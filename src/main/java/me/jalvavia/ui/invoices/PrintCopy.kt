package me.jalvavia.ui.invoices

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.util.log.FileLogger

/**
 * Ispiši kopiju trenutno otvorene fakture. Ishod bilježi u log, upisuje u
 * obavijest ako je [CopyPrint] za njega predviđa i prikazuje toast ako postoji.
 */
internal suspend fun printCopy(
    context: Context,
    isPrintingState: MutableState<Boolean>,
    currentState: MutableState<InvoiceListResponse>,
    copyNoticeState: MutableState<ReceiptPrintOutcome?>,
) {
    // Set before the print call and cleared right after it returns.
    isPrintingState.value = true
    // The invoice is read once, so later state changes do not affect this copy.
    val invoice = currentState.value
    val outcome = printInvoiceCopy(context, invoice)
    isPrintingState.value = false

    FileLogger.i("InvoiceDetailScreen", "Štampaj kopiju: ${CopyPrint.decision(outcome)}")
    // An outcome without a notice replaces any earlier notice with null.
    copyNoticeState.value = outcome.takeIf { CopyPrint.notice(it) != null }
    // The toast is decided separately from the notice; an outcome can give both, either or
    // neither.
    CopyPrint.toast(outcome)?.let { msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
}
