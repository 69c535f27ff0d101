/*
 * Click action that hands its price list to the callback and then closes the menu by setting the
 * shared expanded flag to false.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState
import me.jalvavia.data.model.PriceList

// Selects a price list and closes the menu.
internal class PriceListSelectAction(
    private val onPriceListSelect: (PriceList) -> Unit,
    private val priceList: PriceList,
    private val priceListExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onPriceListSelect(priceList)
        priceListExpanded.value = false
    }
}
