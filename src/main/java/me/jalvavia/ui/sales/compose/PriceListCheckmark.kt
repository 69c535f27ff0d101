/*
 * Draws a primary-tinted check icon only when the given price list has the same id as the selected
 * one; a null selection shows nothing.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import me.jalvavia.data.model.PriceList
import me.jalvavia.ui.common.AppIcons

// Check mark shown next to the selected price list.
@Composable
internal fun PriceListCheckmark(
    selectedPriceList: PriceList?,
    priceList: PriceList,
) {
    // Matched by id, not by object equality.
    if (selectedPriceList?.id == priceList.id) {
        Icon(
            AppIcons.check,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
