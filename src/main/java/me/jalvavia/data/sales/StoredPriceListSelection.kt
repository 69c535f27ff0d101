package me.jalvavia.data.sales

/** A stored price list choice tied to a business day. */
data class StoredPriceListSelection(val priceListId: Int, val businessDayKey: String)
