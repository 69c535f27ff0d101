/*
 * Emits one dropdown entry per price list, with its name and a check on the selected one; clicking
 * reports the choice and closes the menu through the shared expanded state.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import me.jalvavia.data.model.PriceList

// Price-list dropdown entries; the selected one is marked with a check.
@Composable
internal fun ColumnScope.PriceListMenuItems(
    priceLists: List<PriceList>,
    onPriceListSelect: (PriceList) -> Unit,
    priceListExpanded: MutableState<Boolean>,
    selectedPriceList: PriceList?,
) {
    priceLists.forEach { priceList ->
        val onClick =
            remember(onPriceListSelect, priceList) {
                // Rebuilt only when the callback or the list changes; the expanded state is not a
                // key.
                PriceListSelectAction(onPriceListSelect, priceList, priceListExpanded)
            }
        DropdownMenuItem(
            text = { PriceListItemLabel(priceList) },
            onClick = onClick,
            leadingIcon = { PriceListCheckmark(selectedPriceList, priceList) },
        )
    }
}
