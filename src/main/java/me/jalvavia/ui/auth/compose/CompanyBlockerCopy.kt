package me.jalvavia.ui.auth.compose

/**
 * The blocking screen's content.
 *
 * `fromServer` is true when the response's `title`/`message` parsed and were
 * non-empty; otherwise the generic fallback is used. The contact fields are
 * set only when the response included them.
 */
data class CompanyBlockerCopy(
    val title: String,
    val message: String,
    val contactName: String?,
    val contactPhone: String?,
    val amountLine: String?,
    val debtAmount: String?,
    val fromServer: Boolean,
) {
    /**
     * Any one of name, phone or amount line shows the card. A debtAmount alone does not.
     */
    val hasContactCard: Boolean get() = contactName != null || contactPhone != null || amountLine != null
}
