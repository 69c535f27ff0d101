/*
 * Picks gridColumns in 2..6 and hands onChange an updater that copies the look, changing only that
 * field.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.Composable
import me.jalvavia.ui.sales.compose.SalesLook

@Composable
internal fun GridColumnsContent(look: SalesLook, onChange: ((SalesLook) -> SalesLook) -> Unit) {
    NumberSelector(
        range = 2..6,
        selected = look.gridColumns,
        onSelected = { n -> onChange { c -> c.copy(gridColumns = n) } },
    )
}
