/*
 * Shows a menu row's label at medium weight in the theme's on-surface color, scaling its size by
 * uiScale and ending text past two lines with an ellipsis.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * The size is 17 × uiScale sp, so a uiScale of 1.0 gives 17 sp and 1.5 gives 25.5 sp.
 */
@Composable
internal fun MenuRowLabel(uiScale: Float, label: String) {
    Text(
        text = label,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = (17 * uiScale).sp,
        fontWeight = FontWeight.Medium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
