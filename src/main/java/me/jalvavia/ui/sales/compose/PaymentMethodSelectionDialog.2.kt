package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.ui.common.DialogCloseChip
import me.jalvavia.util.CurrencyFormatter
import java.math.BigDecimal

/*
 * Header of the payment dialog: the title, an optional amount and the back and
 * close controls, laid out to fit the available width.
 */
@Composable
fun PaymentDialogHeader(
    title: String,
    onClose: () -> Unit,
    uiScale: Float = 1f,
    amount: BigDecimal? = null,
    onBack: (() -> Unit)? = null
) {
    val cs = MaterialTheme.colorScheme
    val amountText = amount?.let { CurrencyFormatter.format(it) }

    val baseStyle =
        if (uiScale >= 1.2f) MaterialTheme.typography.titleLarge
        else MaterialTheme.typography.titleMedium

    // Style of the amount shown in the header.
    val amountHeaderStyle = baseStyle.copy(fontWeight = FontWeight.Medium)

    // Style the title is measured with; matches its resting rendered size.
    val selectedAmountStyle =
        LocalTextStyle.current.merge(
            TextStyle(fontSize = (20f * uiScale).sp, fontWeight = FontWeight.SemiBold)
        )

    val rowGap = (8 * uiScale).dp
    // The minimum touch size is unspecified (NaN) when touch-target enforcement is off; treating
    // that as 0dp makes the back slot fall back to 40dp.
    val minTouch = LocalMinimumInteractiveComponentSize.current.takeIf { !it.value.isNaN() } ?: 0.dp
    // Width set aside for the back button; it is also the start padding of the wrapped amount.
    // With a 48dp minimum touch size this is 36dp.
    val backReservedWidth = if (onBack != null) maxOf(40.dp, minTouch) - 12.dp else 0.dp
    val measurer = rememberTextMeasurer()

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val density = LocalDensity.current
        // Measured at the sizes they are rendered at, on a single line.
        // Available width for both texts: the header width minus the back button slot,
        // the gap and the close chip.
        val textAreaPx =
            density.run { (maxWidth - backReservedWidth - rowGap - (36 * uiScale).dp).roundToPx() }
        val gapPx = density.run { rowGap.roundToPx() }
        // Decided with the title at its full 20sp size, before any shrinking, so shrinking never
        // moves the amount back beside the title.
        val amountOnOwnLine =
            amountText != null && !headerAmountFitsBeside(
                titlePx = measurer.measure(title, selectedAmountStyle, softWrap = false, maxLines = 1).size.width,
                amountPx = measurer.measure(amountText, amountHeaderStyle, softWrap = false, maxLines = 1).size.width,
                titleAreaPx = textAreaPx,
                gapPx = gapPx
            )

        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Pulls the back button towards the dialog edge.
                if (onBack != null) {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.layout { measurable, constraints ->
                            val shift = (12 * uiScale).dp.roundToPx()
                            val placeable = measurable.measure(constraints)
                            layout(placeable.width, placeable.height) {
                                // placeRelative mirrors in right-to-left layouts, so the shift is
                                // always toward the start edge. The reported width is unchanged,
                                // so the row still gives the button its full slot.
                                placeable.placeRelative(-shift, 0)
                            }
                        }
                    ) {
                        // Rotated so the down arrow points left.
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowDown,
                            contentDescription = "Terug",
                            tint = cs.onSurface,
                            modifier = Modifier.size((24 * uiScale).dp).rotate(90f)
                        )
                    }
                }
                // Shrinks the title when its rendered width overflows. `softWrap = false`
                // keeps measurement and rendering on the same single-line path.
                val titleFontSizeSp = remember(title, uiScale, amountOnOwnLine) { mutableFloatStateOf(20f * uiScale) }
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    color = cs.onSurface,
                    fontSize = titleFontSizeSp.floatValue.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    onTextLayout = { result ->
                        if (result.didOverflowWidth) {
                            val fontSizeSp = titleFontSizeSp.floatValue
                            // Each overflowing layout shrinks the size by 5% and triggers another
                            // layout, until the text fits or reaches the 14 * uiScale floor. From
                            // there it is ellipsized. At uiScale 1 that is at most seven steps, 20
                            // → 19 → 18.05 … → 14.
                            if (fontSizeSp > 14f * uiScale) {
                                titleFontSizeSp.floatValue =
                                    (fontSizeSp * 0.95f).coerceAtLeast(14f * uiScale)
                            }
                        }
                    }
                )
                // The amount is shown either here or below the row, never both.
                if (amountText != null && !amountOnOwnLine) {
                    Spacer(Modifier.width(rowGap))
                    Text(
                        text = amountText,
                        style = amountHeaderStyle,
                        color = cs.onSurface,
                        maxLines = 1
                    )
                }
                Spacer(Modifier.width(rowGap))
                DialogCloseChip(onClose = onClose, uiScale = uiScale)
            }
            // When the amount does not fit beside the title, it wraps to its own line,
            // start-aligned under the title.
            if (amountText != null && amountOnOwnLine) {
                Text(
                    text = amountText,
                    style = amountHeaderStyle,
                    color = cs.onSurface,
                    maxLines = 1,
                    modifier = Modifier.padding(start = backReservedWidth)
                )
            }
        }
    }
}
