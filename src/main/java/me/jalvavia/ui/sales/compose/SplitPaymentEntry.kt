package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.PaymentMethod

/**
 * Jedna uplata u dijeljenom plaćanju: način plaćanja i iznos.
 */
data class SplitPaymentEntry(
    val method: PaymentMethod,
    val amount: String,
)
