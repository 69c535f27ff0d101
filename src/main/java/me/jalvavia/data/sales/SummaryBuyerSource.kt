package me.jalvavia.data.sales

/**
 * Odakle je [chooseSummaryBuyer] uzeo kupca.
 */
enum class SummaryBuyerSource { ORDERS, PAYMENT, NONE }
