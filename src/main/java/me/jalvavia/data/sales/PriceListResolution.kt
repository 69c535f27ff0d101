package me.jalvavia.data.sales

import me.jalvavia.data.model.PriceList

/**
 * Outcome of resolving the effective price list, together with the reason it
 * was chosen.
 */
data class PriceListResolution(
    val priceList: PriceList?,
    val reason: PriceListResolutionReason
)
