/*
 * Composable function object that draws a back-arrow icon button and calls onNavigateBack when
 * tapped. It fits any slot typed as a composable lambda. The auto-mirrored arrow flips its
 * direction in right-to-left layouts.
 */
package me.jalvavia.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SettingsPageNavIcon(
    private val onNavigateBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onNavigateBack,
        ) {
            // No content description is given, so screen readers get no spoken label for this
            // button.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
            )
        }
    }
}
