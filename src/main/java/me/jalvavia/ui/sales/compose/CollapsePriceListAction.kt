package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

// Closes the price-list menu in TabletProductsFooter.
internal class CollapsePriceListAction(
    private val priceListExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Writing the state recomposes its readers, which hides the menu.
        priceListExpanded.value = false
    }
}
