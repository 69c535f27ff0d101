package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// OutlinedButton content showing the name of month `value` (1-based)
internal fun MonthNameOutlinedButtonContent(
    monthNames: Array<String>,
    value: Int
): @Composable RowScope.() -> Unit = {
    Text(monthNames[(value - 1)])
}
