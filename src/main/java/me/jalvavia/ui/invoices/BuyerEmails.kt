package me.jalvavia.ui.invoices

/**
 * The sale's two mail addresses: the customer's and a secondary one. Either may be absent.
 */
data class BuyerEmails(val customer: String?, val secondary: String?)
