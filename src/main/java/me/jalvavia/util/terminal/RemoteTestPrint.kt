package me.jalvavia.util.terminal

import me.jalvavia.util.printer.PrinterErrorKind
import me.jalvavia.util.printer.PrinterResult

/** Maps [PrinterResult] from a remote test print to status events. */
object RemoteTestPrint {
    const val DONE = "testPrinter:done"
    const val EXCEPTION = "testPrinter:error:exception"

    /** Reason suffix — matches [PrinterErrorKind] names except GENERIC → print_failed. */
    fun reason(kind: PrinterErrorKind): String =
        if (kind == PrinterErrorKind.GENERIC) "print_failed" else kind.name.lowercase()

    /**
     * GENERIC yields "testPrinter:error:print_failed". Other kinds use their lowercased enum name,
     * so renaming a constant changes the event string.
     */
    fun event(result: PrinterResult): String = when (result) {
        is PrinterResult.Success -> DONE
        is PrinterResult.Error -> "testPrinter:error:${reason(result.kind)}"
    }
}
