package me.jalvavia.util.printer

/**
 * What went wrong on a print. This drives what the cashier is TOLD.
 */
enum class PrinterErrorKind {
    GENERIC,
    PAPER_OUT,
    COVER_OPEN,
    OVERHEATED,
    /**
     * NOT_RESPONDING and GENERIC fall outside isOperatorCondition.
     */
    NOT_RESPONDING;

    /**
     * Conditions the cashier can see to and cure.
     */
    val isOperatorCondition: Boolean get() = this == PAPER_OUT || this == COVER_OPEN || this == OVERHEATED
}
