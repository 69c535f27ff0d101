/*
 * Returns a copy of the look whose price text colour is argb, with all else unchanged.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal class PriceColorLookChange(
    private val argb: Int,
) : (SalesLook) -> SalesLook {
    override fun invoke(it: SalesLook): SalesLook = it.copy(
        priceTextColor = argb,
    )
}
