/*
 * Chooses the active price list from a stored selection and the available lists, tagging each
 * outcome with a reason; every path other than a restored match falls back to the same default
 * rule.
 */
package me.jalvavia.data.sales

import me.jalvavia.data.model.PriceList

/**
 * The list flagged as default wins; if none is flagged the first list is used, so only an empty
 * list yields null.
 */
private fun defaultOf(priceLists: List<PriceList>): PriceList? =
    priceLists.firstOrNull { it.isDefault } ?: priceLists.firstOrNull()

/**
 * Price list id of the stored selection, only when it was stored for [businessDayKey].
 */
fun seedPriceListIdFor(stored: StoredPriceListSelection?, businessDayKey: String): Int? {
    return stored?.takeIf { it.businessDayKey == businessDayKey }?.priceListId
}

fun resolveSelectedPriceList(
    stored: StoredPriceListSelection?,
    priceLists: List<PriceList>,
    businessDayKey: String,
    forceDefault: Boolean = false,
): PriceListResolution {
    if (priceLists.isEmpty()) return PriceListResolution(null, PriceListResolutionReason.NO_LISTS)

    if (forceDefault) {
        return PriceListResolution(defaultOf(priceLists), PriceListResolutionReason.FORCED_DEFAULT)
    }

    if (stored == null) {
        return PriceListResolution(defaultOf(priceLists), PriceListResolutionReason.FALLBACK_DEFAULT)
    }

    // A selection stored under another business day is ignored even if its id still exists in the
    // lists.
    if (stored.businessDayKey != businessDayKey) {
        return PriceListResolution(defaultOf(priceLists), PriceListResolutionReason.STALE_DAY)
    }

    val match = priceLists.firstOrNull { it.id == stored.priceListId }
    return if (match != null) {
        PriceListResolution(match, PriceListResolutionReason.RESTORED)
    } else {
        PriceListResolution(defaultOf(priceLists), PriceListResolutionReason.FALLBACK_MISSING)
    }
}
