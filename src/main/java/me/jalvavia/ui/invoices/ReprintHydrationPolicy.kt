package me.jalvavia.ui.invoices

/**
 * Whether the line items must be loaded before printing: a positive total
 * with no lines means the items are missing.
 */
fun needsHydrationBeforePrint(lineCount: Int, totalPriceWithVat: Double): Boolean =
    lineCount == 0 && totalPriceWithVat > 0.0
