/*
 * Icon button that calls onDismiss when clicked and shows ReportsLabels.Close as its content.
 */
package me.jalvavia.ui.reports

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun PdfPreviewCloseButton(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss, content = { ReportsLabels.Close() })
}
