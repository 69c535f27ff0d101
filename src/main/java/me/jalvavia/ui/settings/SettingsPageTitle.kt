/*
 * Composable function object that shows a page title on one line, cutting off longer text with an
 * ellipsis.
 */
package me.jalvavia.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class SettingsPageTitle(
    private val title: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
