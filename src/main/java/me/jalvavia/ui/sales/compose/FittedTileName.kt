package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.isUnspecified

/*
 * Product name on a sale tile, sized to fit the tile's width.
 *
 * The width of the longest word is measured with [rememberTextMeasurer] up front,
 * and the font size is shrunk only as far as it takes for that word to fit the
 * available width, but never below [TILE_NAME_MIN_SCALE]. A word that is still too
 * wide at that scale breaks mid-word.
 *
 * The fit is based on the available width, not the screen size.
 */

/** Smallest scale the name is shrunk to; beyond it, long words break instead. */
const val TILE_NAME_MIN_SCALE = 0.75f

/**
 * Optional hook, null by default. When provided, it receives each name together with
 * whether its longest word is still too wide at [TILE_NAME_MIN_SCALE] (`true`).
 */
val LocalTileNameFitReport =
    compositionLocalOf<((text: String, broke: Boolean) -> Unit)?> { null }

@Composable
fun FittedTileName(
    text: String,
    style: TextStyle,
    color: Color,
    maxLines: Int,
    modifier: Modifier = Modifier,
) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        // An unbounded width counts as 0, which keeps full size and suppresses the fit report.
        val availablePx = if (constraints.hasBoundedWidth) constraints.maxWidth else 0
        // The widest single token, not the whole name, measured on one unwrapped line.
        val longestWordPx = remember(text, style) {
            // A blank name has no words, so the width falls back to 0 and no shrinking happens.
            tileNameWords(text).maxOfOrNull { word ->
                measurer.measure(AnnotatedString(word), style, softWrap = false, maxLines = 1).size.width
            } ?: 0
        }
        // Example: a 120 px word in 100 px gives 100/120*0.97 ≈ 0.81; a 200 px word clamps to
        // 0.75.
        val scale = tileNameFitScale(longestWordPx.toFloat(), availablePx.toFloat())

        val report = LocalTileNameFitReport.current
        if (report != null && availablePx > 0) {
            // Example: a 200 px word at 0.75 is 150 px, wider than 100 px, so this reports true.
            val broke = longestWordPx * TILE_NAME_MIN_SCALE > availablePx
            val name = text
            // Runs after every successful composition, so the hook may receive the same name
            // repeatedly.
            SideEffect { report(name, broke) }
        }

        Text(
            text = text,
            color = color,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
            style = if (scale < 1f) style.scaledBy(scale) else style,
        )
    }
}

/**
 * Word boundaries for fitting: splits on whitespace and after each hyphen (the hyphen
 * stays with the preceding part), dropping empty pieces.
 */
fun tileNameWords(name: String): List<String> =
    name.split("\\s+".toRegex())
        .flatMap { it.split(Regex("(?<=-)")) }
        .filter { it.isNotEmpty() }

/**
 * Scale that makes [longestWordPx] fit [availablePx], clamped to
 * [minScale]..1.0. 1.0 means no shrinking at all.
 */
fun tileNameFitScale(
    longestWordPx: Float,
    availablePx: Float,
    minScale: Float = TILE_NAME_MIN_SCALE,
): Float {
    // This also avoids dividing by a zero width and never enlarges a word that already fits.
    if (availablePx <= 0 || longestWordPx <= availablePx) return 1f
    // 3% margin below the measured width so rounding never still overflows by a pixel.
    return (availablePx / longestWordPx * 0.97f).coerceIn(minScale, 1f)
}

private fun TextStyle.scaledBy(k: Float): TextStyle {
    // An unspecified font size has nothing to multiply, so the style is returned unchanged.
    if (fontSize.isUnspecified) return this
    // lineHeight, when set, is scaled along with the font size.
    val clampedLineHeight = if (lineHeight.isUnspecified) lineHeight else lineHeight * k
    return copy(
        fontSize = fontSize * k,
        lineHeight = clampedLineHeight,
    )
}
