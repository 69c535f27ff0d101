package me.jalvavia.data.model.report

import java.io.Serializable

/**
 * Payment transaction counts.
 */
data class PaymentCounts(
    val cash: Int,
    val card: Int,
    val other: Int
) : Serializable
