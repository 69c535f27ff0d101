package me.jalvavia.ui.contacts

/**
 * Why a partner edit went through on the invoice only.
 *
 * [logName] is the string written to the log for each reason.
 */
enum class InvoiceOnlyReason(val logName: String) {
    /**
     * These logName strings are what reaches the log; renaming one changes logged output.
     */
    OFFLINE("offline"),
    NO_PERMISSION("no-permission"),
}
