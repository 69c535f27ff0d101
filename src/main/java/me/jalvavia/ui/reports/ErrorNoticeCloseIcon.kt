/*
 * Draws the close icon from AppIcons with the given accessibility description, tinted
 * onErrorContainer to match content drawn on an error container surface.
 */
package me.jalvavia.ui.reports

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import me.jalvavia.ui.common.AppIcons

@Composable
internal fun ErrorNoticeCloseIcon(closeDescription: String) {
    Icon(
        imageVector = AppIcons.close,
        contentDescription = closeDescription,
        tint = MaterialTheme.colorScheme.onErrorContainer,
    )
}
