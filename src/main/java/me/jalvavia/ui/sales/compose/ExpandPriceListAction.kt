package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

// Opens the price-list menu in TabletProductsFooter.
internal class ExpandPriceListAction(
    private val priceListExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Writing the state recomposes its readers, which opens the menu.
        priceListExpanded.value = true
    }
}
