/*
 * Holds one reusable composable lambda that draws the expand icon, with a content description for
 * screen readers.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import me.jalvavia.ui.common.AppIcons

internal val showAllTablesIcon: @Composable () -> Unit = @Composable {
    Icon(
        AppIcons.expand,
        "Prikaži sve stolove",
    )
}
