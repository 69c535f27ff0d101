package me.jalvavia.util.printer

/**
 * The four printer conditions, as one shared vocabulary. The wording for each lives
 * in [PrintNotices].
 */
enum class PrinterCondition {
    /**
     * Every when over this enum except forObservedPrint has no else branch, so a new constant must
     * be mapped in each.
     */
    PAPER_OUT,
    COVER_OPEN,
    OVERHEATED,
    NOT_RESPONDING,
}

/** Bridge from the error classification to the shared condition (GENERIC has none). */
fun PrinterErrorKind.toCondition(): PrinterCondition? = when (this) {
    PrinterErrorKind.PAPER_OUT -> PrinterCondition.PAPER_OUT
    PrinterErrorKind.COVER_OPEN -> PrinterCondition.COVER_OPEN
    PrinterErrorKind.OVERHEATED -> PrinterCondition.OVERHEATED
    PrinterErrorKind.NOT_RESPONDING -> PrinterCondition.NOT_RESPONDING
    PrinterErrorKind.GENERIC -> null
}
