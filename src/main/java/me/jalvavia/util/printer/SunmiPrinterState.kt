package me.jalvavia.util.printer

/**
 * Maps Sunmi print-status codes to a stable state name.
 */
object SunmiPrinterState {
    fun stateName(code: Int?): String = when (code) {
        1 -> "ok"
        2 -> "preparing"
        3 -> "comm_error"
        4 -> "paper_out"
        5 -> "overheated"
        6 -> "cover_open"
        7 -> "cutter_error"
        8 -> "cutter_recovered"
        9 -> "no_black_mark"
        505 -> "no_printer"
        507 -> "firmware_update_failed"
        // A missing code gives "unreadable", while any code not listed gives "unknown", so the two
        // cases stay apart.
        null -> "unreadable"
        else -> "unknown"
    }

    /** Maps a Sunmi status code to its error class; anything not listed is
     *  [PrinterErrorKind.GENERIC]. */
    fun errorKindFor(code: Int?): PrinterErrorKind = when (code) {
        // Only these three codes get their own kind. Cutter and communication errors fall to
        // GENERIC.
        4 -> PrinterErrorKind.PAPER_OUT
        5 -> PrinterErrorKind.OVERHEATED
        6 -> PrinterErrorKind.COVER_OPEN
        else -> PrinterErrorKind.GENERIC
    }
}
