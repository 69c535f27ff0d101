/*
 * Supplies a search icon tinted with the theme's onSurfaceVariant color, with a null description
 * so screen readers skip it.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import me.jalvavia.ui.common.AppIcons

internal val userSearchIcon: @Composable () -> Unit = @Composable {
        Icon(
            AppIcons.search,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
}
