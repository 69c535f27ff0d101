package me.jalvavia.ui.sales.compose

import java.math.BigDecimal

/** The base amount, discount and resulting total of one discount line. */
data class DiscountFigures(
    val base: BigDecimal,
    val discount: BigDecimal,
    val total: BigDecimal,
)
