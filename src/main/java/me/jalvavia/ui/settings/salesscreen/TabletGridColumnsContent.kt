/*
 * Uses the same 2..6 number picker as GridColumnsContent but reads and updates tabletGridColumns,
 * so the two counts stay independent.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.Composable
import me.jalvavia.ui.sales.compose.SalesLook

@Composable
internal fun TabletGridColumnsContent(look: SalesLook, onChange: ((SalesLook) -> SalesLook) -> Unit) {
    NumberSelector(
        range = 2..6,
        selected = look.tabletGridColumns,
        onSelected = { n -> onChange { c -> c.copy(tabletGridColumns = n) } },
    )
}
