/*
 * Row content for the custom colour button: the label ends in a check mark when custom is true,
 * and otherwise in an ellipsis.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CustomLabel(
    private val custom: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        Text(
            text = if (custom) "Druga ✓" else "Druga…",
        )
    }
}
