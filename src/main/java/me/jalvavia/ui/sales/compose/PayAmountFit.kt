package me.jalvavia.ui.sales.compose

/** Pay-button amount text size in SP and whether its label goes above the amount. */
data class PayAmountFit(val sp: Int, val labelAbove: Boolean)
