package me.jalvavia.ui.articles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import me.jalvavia.data.model.article.PriceListResponse

// section-label content for the prices section: the default price list's name, if there is one
@Composable
internal fun RowScope.PriceListLabel(priceList: PriceListResponse?) {
    // With no default price list, the label stays empty.
    priceList?.let { PriceListName(it.name) }
}
