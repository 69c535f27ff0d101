/*
 * Represents a printer outcome: success, or an error with a message and a kind that defaults to
 * GENERIC.
 */
package me.jalvavia.util.printer

sealed class PrinterResult {
    object Success : PrinterResult()
    data class Error(
        val message: String,
        val kind: PrinterErrorKind = PrinterErrorKind.GENERIC,
    ) : PrinterResult()
}
