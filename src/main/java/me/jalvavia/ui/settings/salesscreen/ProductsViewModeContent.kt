/*
 * Switches productsViewMode between GRID and LIST through a non-compact OptionSelector with 42 dp
 * items. The chosen value reaches onChange as an updater that replaces only that field in a copy
 * of the look.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector
import me.jalvavia.ui.sales.compose.SalesLook

@Composable
internal fun ProductsViewModeContent(look: SalesLook, onChange: ((SalesLook) -> SalesLook) -> Unit) {
    OptionSelector(
        listOf(
            OptionItem(SettingsManager.ProductsViewMode.GRID, "Mreža"),
            OptionItem(SettingsManager.ProductsViewMode.LIST, "Lista"),
        ),
        selected = look.productsViewMode,
        onSelected = { v -> onChange { c -> c.copy(productsViewMode = v) } },
        compact = false,
        itemHeight = 42.dp,
    )
}
