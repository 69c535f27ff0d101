/*
 * Enumerates the reasons a PriceListResolution records for its chosen price list.
 */
package me.jalvavia.data.sales

enum class PriceListResolutionReason {
    RESTORED,

    FALLBACK_DEFAULT,

    FALLBACK_MISSING,

    STALE_DAY,

    FORCED_DEFAULT,

    NO_LISTS
}
