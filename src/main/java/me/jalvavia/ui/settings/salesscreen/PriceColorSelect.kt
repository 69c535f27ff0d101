/*
 * On each click, passes onChange a change that sets the price text colour to argb.
 */
package me.jalvavia.ui.settings.salesscreen

import me.jalvavia.ui.sales.compose.SalesLook

internal class PriceColorSelect(
    private val onChange: (transform: SalesLook.() -> SalesLook) -> Unit,
    private val argb: Int,
) : () -> Unit {
    override fun invoke() {
        onChange(PriceColorLookChange(argb))
    }
}
