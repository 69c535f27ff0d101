package me.jalvavia.data.sales

import me.jalvavia.data.model.PriceList
import org.junit.Assert.assertEquals
import org.junit.Test

/** The chosen cjenovnik is kept for its business day only. */
class PriceListSelectionResolverTest {

    private val lists = listOf(PriceList(1, "Osnovni", null, isDefault = true), PriceList(2, "Happy hour", null))

    @Test
    fun aStoredChoiceHoldsOnItsOwnDayOnly() {
        val stored = StoredPriceListSelection(priceListId = 2, businessDayKey = "2025-03-14")

        val sameDay = resolveSelectedPriceList(stored, lists, "2025-03-14")
        assertEquals(2, sameDay.priceList?.id)
        assertEquals(PriceListResolutionReason.RESTORED, sameDay.reason)
        assertEquals(2, seedPriceListIdFor(stored, "2025-03-14"))

        val nextDay = resolveSelectedPriceList(stored, lists, "2025-03-15")
        assertEquals(1, nextDay.priceList?.id)
        assertEquals(PriceListResolutionReason.STALE_DAY, nextDay.reason)
        assertEquals(null, seedPriceListIdFor(stored, "2025-03-15"))
    }

    @Test
    fun aVanishedListFallsBackToTheDefault() {
        val gone = resolveSelectedPriceList(StoredPriceListSelection(7, "2025-03-14"), lists, "2025-03-14")

        assertEquals(1, gone.priceList?.id)
        assertEquals(PriceListResolutionReason.FALLBACK_MISSING, gone.reason)
    }
}
