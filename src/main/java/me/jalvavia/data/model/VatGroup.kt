package me.jalvavia.data.model

/**
 * The VAT group nested in a product (`{id, name, percentage}`).
 */
typealias VatGroup = me.jalvavia.data.model.invoice.VatGroupSummary
