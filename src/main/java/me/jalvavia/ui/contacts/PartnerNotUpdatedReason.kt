package me.jalvavia.ui.contacts

/**
 * Why the server didn't take a partner edit.
 *
 * [logName] is the string written to the log for each reason.
 */
enum class PartnerNotUpdatedReason(val logName: String) {
    /**
     * NO_PERMISSION logs "no-permission", the same string InvoiceOnlyReason.NO_PERMISSION uses.
     */
    NO_CONNECTION("no-connection"),
    NO_PERMISSION("no-permission"),
    MISSING("missing"),
    SERVER("server"),
}
