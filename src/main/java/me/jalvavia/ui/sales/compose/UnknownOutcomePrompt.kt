package me.jalvavia.ui.sales.compose

import java.math.BigDecimal
import java.time.LocalTime

/**
 * What the basket shows when the outcome of a payment attempt is unknown.
 * [canOpenInvoices] tells whether the invoice list can be opened from the prompt.
 */
data class UnknownOutcomePrompt(
    val amount: BigDecimal,
    val attemptedAt: LocalTime,
    val isReminder: Boolean,
    val canOpenInvoices: Boolean,
)
