package me.jalvavia.ui.sales.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import me.jalvavia.data.model.PriceList

// Text of a price-list menu entry.
@Composable
internal fun PriceListItemLabel(priceList: PriceList) {
    // Only the name is shown, so two lists with equal names look identical.
    Text(text = priceList.name)
}
