/*
 * Wraps a back handler as a callable composable: invoking an instance draws an icon button with a
 * 20 dp left chevron that calls onBack when clicked.
 */
package me.jalvavia.ui.contacts

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.AppIcons

internal class BackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) { Icon(AppIcons.chevronLeft, contentDescription = "Nazad", Modifier.size(20.dp)) }
    }

}
