/*
 * Shows the current zoom factor as a whole percentage in bold primary color.
 */
package me.jalvavia.ui.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.PdfZoomLabel(zoomLevel: MutableFloatState) {
    // The factor is multiplied by 100 and truncated by toInt, not rounded: 1.259 shows as 125%,
    // and 0.5 as 50%.
    Text(
        text = "${(zoomLevel.floatValue * 100).toInt()}%",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}
