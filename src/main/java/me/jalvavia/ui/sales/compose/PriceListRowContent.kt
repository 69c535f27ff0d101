/*
 * Shows the selected price list's name, or the fixed placeholder text when none is selected,
 * followed by a small expand arrow; a non-default list is drawn in a fixed accent color and
 * semi-bold.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.PriceList
import me.jalvavia.ui.common.AppIcons

// Content of the price-list button in TabletProductsFooter.
@Composable
internal fun RowScope.PriceListRowContent(
    selectedPriceList: PriceList?,
    isNonDefaultPriceList: Boolean,
) {
    // Width is capped at 150dp and kept to one line, so a long name ends in an ellipsis instead of
    // pushing the arrow out of the row.
    Text(
        text = selectedPriceList?.name ?: "Izaberi",
        modifier = Modifier.widthIn(max = 150.dp),
        color = if (isNonDefaultPriceList) Color(0xFFB45309) else Color.Unspecified,
        fontWeight = if (isNonDefaultPriceList) FontWeight.SemiBold else null,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
    // 4dp gap between the name and the arrow.
    Spacer(Modifier.width(4.dp))
    Icon(
        AppIcons.expandMore,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
    )
}
