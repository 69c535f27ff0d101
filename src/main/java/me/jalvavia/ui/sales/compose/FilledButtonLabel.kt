/*
 * Draws AddProductLabel inside a row with the given icon size and the theme's titleSmall text
 * style.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal class FilledButtonLabel(
    private val iconSize: Dp,
) {
    @Composable
    fun RowScope.Label() {
        AddProductLabel(
            iconSize = iconSize,
            textStyle = MaterialTheme.typography.titleSmall,
        )
    }
}
