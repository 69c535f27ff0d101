/*
 * Turns printer test failures and printer state into user-facing texts and tones. A failure's kind
 * goes through toCondition: an unrecognised kind falls back to the error's own message, and a
 * recognised one takes its cause and instruction from PrintNotices. firstFailure picks which
 * failure to show, and pill lets a report's condition override the plain state.
 */
package me.jalvavia.ui.settings

import me.jalvavia.ui.common.WebTone
import me.jalvavia.util.printer.PrintNoticeCopy
import me.jalvavia.util.printer.PrintNoticeTone
import me.jalvavia.util.printer.PrintNotices
import me.jalvavia.util.printer.PrinterCondition
import me.jalvavia.util.printer.PrinterConditionReport
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.printer.toCondition

/**
 * Tekstovi probnog štampanja: NOT_RESPONDING i neprepoznat uzrok su crveni,
 * ostali uzroci jantar.
 */
public object PrinterTestCopy {
    fun failed(
        label: String,
        error: PrinterResult.Error,
    ): PrintNoticeCopy {
        // An unrecognised kind returns early in red with the raw message, or a generic text when
        // that message is blank.
        val condition =
            error.kind.toCondition()
                ?: return PrintNoticeCopy(
                    "$label: nije odštampan",
                    error.message.ifBlank { "Greška pri štampanju" },
                    null,
                    PrintNoticeTone.RED,
                )
        // Among recognised conditions, only NOT_RESPONDING is red; every other one is amber.
        return PrintNoticeCopy(
            "$label: nije odštampan — ${PrintNotices.shortCause(condition)}",
            PrintNotices.testInstruction(condition),
            null,
            if (condition == PrinterCondition.NOT_RESPONDING) {
                PrintNoticeTone.RED
            } else {
                PrintNoticeTone.AMBER
            },
        )
    }

    /**
     * Prvi neuspeh čiji je uzrok prepoznat; ako takvog nema, prvi neuspeh
     * uopšte.
     */
    fun firstFailure(
        failures: List<Pair<String, PrinterResult.Error>>,
    ): Pair<String, PrinterResult.Error>? =
        failures.firstOrNull { (_, error) -> error.kind.toCondition() != null }
            ?: failures.firstOrNull()

    /**
     * Pilula stanja štampača. Uzrok iz izveštaja ima prednost, osim ako je samo
     * uočen ili štampač nije povezan.
     */
    fun pill(
        state: PrinterState,
        report: PrinterConditionReport?,
    ): Pair<String, WebTone> {
        // The condition is dropped when it was only observed or the state is NOT_CONNECTED,
        // leaving the state to decide.
        val condition = report?.takeIf { !it.observedOnly && state != PrinterState.NOT_CONNECTED }?.condition
        if (condition != null) {
            return PrintNotices.pillLabel(condition) to
                if (condition == PrinterCondition.NOT_RESPONDING) WebTone.RED else WebTone.AMBER
        }
        // Without a usable condition, label and tone come from printerStatePill for the state
        // alone.
        return printerStatePill(state)
    }

    const val NOTHING_PRINTED = "Bez štampača — ništa nije odštampano"
}
