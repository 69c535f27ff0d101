/*
 * Top bar actions for the PDF preview: an optional page count label, then a button that hands the
 * PDF file and context to openPdfExternally.
 */
package me.jalvavia.ui.reports

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.io.File

@Composable
internal fun RowScope.PdfPreviewTopBarActions(
    pdfPages: List<Bitmap>,
    context: Context,
    pdfFile: File,
) {
    // The count is left out while the page list is empty; for example, three bitmaps show as "3
    // str.".
    if (pdfPages.isNotEmpty()) {
        Text(
            "${pdfPages.size} str.",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(end = 4.dp),
        )
    }
    // The open button is shown even when there are no pages.
    IconButton(
        onClick = { openPdfExternally(context, pdfFile) },
        content = { ReportsLabels.OpenExternal() },
    )
}
