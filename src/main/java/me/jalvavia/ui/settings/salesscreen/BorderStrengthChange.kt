/*
 * Shows a NumberSelector for values 1 to 5, bound to look.borderStrength. Picking a value sends
 * onChange an updater that copies the look with that value.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.Composable
import me.jalvavia.ui.sales.compose.SalesLook

/** Odabir jačine obruba pločica, od 1 do 5. */
@Composable
internal fun TilesSectionBorderStrength(
    look: SalesLook,
    onChange: ((SalesLook) -> SalesLook) -> Unit,
) {
    NumberSelector(
        range = 1..5,
        selected = look.borderStrength,
        onSelected = { value -> onChange { l -> l.copy(borderStrength = value) } },
    )
}
