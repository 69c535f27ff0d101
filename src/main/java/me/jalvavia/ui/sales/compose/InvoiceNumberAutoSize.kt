/*
 * Picks the largest font size at which a bold monospace invoice number fits on one line in the
 * enclosing box, then draws it centred at that size.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Renders [invoiceNumber] as a single line that shrinks its `fontSize`
 * one half-point at a time, starting at 16 sp, until it fits the box.
 * The size never goes below 9 sp.
 */
@Composable
internal fun BoxWithConstraintsScope.InvoiceNumberAutoSize(invoiceNumber: String) {
    val textMeasurer = rememberTextMeasurer()
    // Pixel width the text must fit; measured widths are in pixels too, so they compare directly.
    val maxWidthPx = constraints.maxWidth
    val resolvedFontSize = run {
        var current = 16.sp
        // Tries 16, 15.5, … down to 9.5 sp, at most 14 measurements; if none fits, the loop ends
        // at exactly 9 sp, which is used without being measured.
        while (current.value > 9f) {
            // Style matches the Text below, so the measured width is the drawn width.
            val measured = textMeasurer.measure(
                invoiceNumber,
                TextStyle(
                    fontSize = current,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                ),
                softWrap = false,
                maxLines = 1,
            )
            if (measured.size.width <= maxWidthPx) break
            current = (current.value - 0.5f).sp
        }
        current
    }
    Text(
        invoiceNumber,
        modifier = Modifier.fillMaxWidth(),
        fontSize = resolvedFontSize,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        textAlign = TextAlign.Center,
        softWrap = false,
        maxLines = 1,
    )
}
