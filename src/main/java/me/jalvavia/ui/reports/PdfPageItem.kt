/*
 * Draws one rendered PDF page bitmap as a full-width image in a column, with a page-number label
 * above it only when the document has more than one page. The full page list is kept only to read
 * its size. The bitmap being shown and its zero-based index are passed in separately, so the
 * caller must pair each bitmap with its own index.
 */
package me.jalvavia.ui.reports

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

class PdfPageItem(
    private val pdfPages: List<Bitmap>,
    private val index: Int,
    private val bitmap: Bitmap,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A single-page document gets no label. With two or more pages, index 0 is shown as
            // page 1.
            if (pdfPages.size > 1) {
                Text(
                    text = "Stranica ${index + 1}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // FillWidth scales the bitmap to the width it is given and keeps its aspect ratio, so
            // the page height follows the width of the card around it.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Stranica ${index + 1}",
                modifier = Modifier.fillMaxWidth().padding(4.dp),
                contentScale = ContentScale.FillWidth,
            )
        }
    }
}
