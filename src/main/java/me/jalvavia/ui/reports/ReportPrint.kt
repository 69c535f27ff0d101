package me.jalvavia.ui.reports

import me.jalvavia.util.printer.PrintNoticeCopy
import me.jalvavia.util.printer.PrintNotices
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.printer.toCondition

/**
 * Manual printing from the reports screen: turns a printer result into a
 * [ReportPrintFailure] and a failure into the notice shown to the user.
 */
internal object ReportPrint {

    /** The button's text. */
    const val BUTTON = "Štampaj"

    /** The close button on the notice dialog. */
    const val CLOSE_LABEL = "Zatvori obavještenje"

    /** A print that threw: neither condition nor message is known. */
    val THREW = ReportPrintFailure(condition = null, message = null)

    /**
     * The failure behind one print, or null when [PrinterResult.Success].
     */
    fun failureOf(result: PrinterResult): ReportPrintFailure? = when (result) {
        is PrinterResult.Success -> null
        is PrinterResult.Error -> ReportPrintFailure(result.kind.toCondition(), result.message)
    }

    /** The one place a failure becomes a notice. */
    fun noticeOf(failure: ReportPrintFailure): PrintNoticeCopy =
        PrintNotices.forManualPrint(failure.condition, failure.message, BUTTON)
}
