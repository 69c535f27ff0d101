/*
 * Stacks a one-line title above an optional one-line subtitle, choosing the title from the company
 * name and only drawing the subtitle when one is passed.
 */
package me.jalvavia.ui.main.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import me.jalvavia.R

// Show the company name when available, falling back to the generic app title.
@Composable
internal fun MainScreenColumnContent(
    companyName: String?,
    terminalLine: String?,
) {
    Column {
        // Whitespace-only names fall back too, so a companyName of "  " shows the resource title.
        val name = companyName?.takeIf { it.isNotBlank() }
            ?: stringResource(R.string.main_app_title)
        Text(
            name,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )

        // Terminal line under the title when present
        if (terminalLine != null) {
            // Only null hides this row, so an empty string still takes up a line, clipped rather
            // than ellipsized.
            Text(
                terminalLine,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
