/*
 * Lays out every rendered PDF page as a card in one vertically scrolling column, and each card's
 * width is tied to a shared zoom factor. The scroll state and zoom state come from outside, so
 * whoever owns them keeps the scroll position and zoom across recompositions. Because
 * zoomLevel.floatValue is read during composition, the cards resize whenever it changes. Content
 * runs as an extension of BoxWithConstraintsScope, whose maxWidth is the base width that gets
 * scaled.
 */
package me.jalvavia.ui.reports

import android.graphics.Bitmap
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PdfPageList(
    private val verticalScrollState: ScrollState,
    private val pdfPages: List<Bitmap>,
    private val zoomLevel: MutableFloatState,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(verticalScrollState)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each page gets its own card and PdfPageItem, built with the full list so the item
            // can decide whether to show page labels.
            pdfPages.forEachIndexed { index, bitmap ->
                Card(
                    // Page width follows the zoom factor relative to the available width
                    modifier = Modifier.width(this@Content.maxWidth * zoomLevel.floatValue),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                ) {
                    PdfPageItem(pdfPages, index, bitmap).run { Content() }
                }
            }
        }
    }
}
