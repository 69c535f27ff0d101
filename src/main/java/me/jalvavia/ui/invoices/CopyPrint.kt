package me.jalvavia.ui.invoices

import me.jalvavia.util.printer.PrintNoticeCopy
import me.jalvavia.util.printer.PrintNotices

/**
 * The reprint card's words, per outcome.
 */
object CopyPrint {
    /**
     * Each outcome gets either a card here or a text from toast, never both and never neither.
     */
    fun notice(outcome: ReceiptPrintOutcome): PrintNoticeCopy? = when (outcome) {
        // Null because toast supplies their text instead.
        ReceiptPrintOutcome.Printed, ReceiptPrintOutcome.SystemDialog -> null
        is ReceiptPrintOutcome.Failed -> PrintNotices.forManualPrint(
            outcome.condition, outcome.message, "Štampaj kopiju",
        )
        // The paper came out; `condition` says why that is worth a mention.
        is ReceiptPrintOutcome.PrintedWithWarning ->
            PrintNotices.forObservedPrint(outcome.condition)
    }

    /** Toast text for an outcome; null for the outcomes that get a card from [notice] instead. */
    fun toast(outcome: ReceiptPrintOutcome): String? = when (outcome) {
        ReceiptPrintOutcome.Printed -> "Štampano uspješno"
        ReceiptPrintOutcome.SystemDialog -> "Otvoren je sistemski dijalog za štampu"
        is ReceiptPrintOutcome.Failed, is ReceiptPrintOutcome.PrintedWithWarning -> null
    }

    /**
     * A one-line description of what happened to the print, including the case of a failure with no
     * condition at all.
     */
    fun decision(outcome: ReceiptPrintOutcome): String = when (outcome) {
        // Printed and SystemDialog produce fixed strings; only the other two carry a condition
        // name.
        ReceiptPrintOutcome.Printed ->
            "printed"
        ReceiptPrintOutcome.SystemDialog ->
            "no printer driver — Android's print dialog opened, operator told so"
        is ReceiptPrintOutcome.PrintedWithWarning ->
            "printed, but the printer reported ${outcome.condition.name} during it (observed only) — card shown"
        is ReceiptPrintOutcome.Failed -> {
            // Failed may carry no condition; that case is reported as GENERIC rather than null.
            val condition = outcome.condition?.name ?: "GENERIC"
            "not printed ($condition) — card shown until the next copy; not queued, a retap is the retry"
        }
    }
}
