package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.ui.common.rememberPressScale
import me.jalvavia.util.CurrencyFormatter

/** Green fill of the ready-items count badge. */
private val READY_BADGE_GREEN = Color(0xFF16A34A)

// Vertical padding inside every tile; also part of [tableCardMinHeight].
private val CARD_PADDING_V = 10.dp
private val CARD_LINE_GAP = 4.dp  // Arrangement.spacedBy gap between the 2-3 centered lines

// Minimum column widths of the phone and tablet grids.
private val PHONE_TILE_MIN_WIDTH = 110.dp
private val TABLET_TILE_MIN_WIDTH = 180.dp

/**
 * The tile's type scales relative to M3 `typography`: [name] scales `titleLarge` (the table label),
 * [amount] scales `bodySmall` (the receipt total and the free "slobodan" hint) and [owner] scales
 * `labelSmall` (the locking user's name). Line heights are scaled by the same factor.
 */
data class TableCardText(val name: Float, val amount: Float, val owner: Float)

/** Phone: every scale stays 1f. */
val PHONE_CARD_TEXT = TableCardText(name = 1f, amount = 1f, owner = 1f)

/** Tablet: larger label, amount and owner text. */
val TABLET_CARD_TEXT = TableCardText(name = 1.1111112f, amount = 1.3333334f, owner = 1.3f)

/**
 * A table tile: the table label, the order total (or the free hint) and, when another user holds
 * the table, that user's name. A green badge shows [readyCount] when it is above zero.
 *
 * Purely presentational — gestures beyond tapping are the caller's `onClick` + [Modifier].
 */
@Composable
fun TableCard(
    table: TableStatus,
    currentUserId: Int,
    isSelectedAsTransferSource: Boolean = false,
    dimmed: Boolean = false,
    /** Ready items on this table → draw a green count badge (shown as "9+" above nine). */
    readyCount: Int = 0,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    heightScale: Float = 1f,
    text: TableCardText = PHONE_CARD_TEXT,
) {
    /**
     * Both checks are needed because comparing null with an Int is false. A free table is then
     * neither locked by another user nor by the current one.
     */
    val lockedByOther = table.lockedByUserId != null && table.lockedByUserId != currentUserId
    /**
     * This is true only for a non-null id equal to the current user's, since `currentUserId` is a
     * non-null Int.
     */
    val lockedByMe = table.lockedByUserId == currentUserId
    val c = tableTileColors(
        lockedByMe = lockedByMe,
        lockedByOther = lockedByOther,
        isTransferSource = isSelectedAsTransferSource,
        manualHex = table.color,
        surfaceColor = MaterialTheme.colorScheme.background,
    )
    val measurer = rememberTextMeasurer()
    val typography = MaterialTheme.typography
    // Minimum tile height: the label + amount + owner line heights at the phone scales, plus gaps
    // and padding, all multiplied by `heightScale`. Density converts the measured px to Dp.
    val density = LocalDensity.current
    /**
     * Height is measured at the phone text scales whatever `text` is, so tile height depends only
     * on `heightScale`. Tablet text scales can therefore outgrow the reserved space, in which case
     * the Column grows past this minimum. `measurer` is not a key because `rememberTextMeasurer`
     * returns a remembered instance.
     */
    val naturalH = remember(typography, density, heightScale) {
        val base = tableCardStyles(typography, PHONE_CARD_TEXT)
        val phoneLines = lineHeight(measurer, base.name) + lineHeight(measurer, base.amount) +
            lineHeight(measurer, base.owner)
        // Example with 60.dp of lines: 60 + 2·4 + 2·10 = 88.dp on phone, about 144.dp on tablet.
        tableCardMinHeight(with(density) { phoneLines.toDp() }, heightScale)
    }
    /**
     * Keyed on `text`, so switching between phone and tablet scales rebuilds the styles without
     * re-measuring the minimum height.
     */
    val styles = remember(typography, text) { tableCardStyles(typography, text) }
    /**
     * The alpha sits on the outer Box, so dimming also fades the ready badge.
     */
    Box(modifier = modifier.fillMaxWidth().then(if (dimmed) Modifier.alpha(0.4f) else Modifier)) {
        // The Card's interaction source is owned here so rememberPressScale can follow the
        // press and scale the whole tile.
        val pressSource = remember { MutableInteractionSource() }
        // While the Card is pressed the whole tile shrinks to 95 %, applied through the
        // graphicsLayer below.
        val pressScale = rememberPressScale(pressSource, 0.95f)
        Card(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
                // Rim stroke drawn just outside the card's rounded outline.
                .then(
                    if (c.rimWidth > 0.dp) Modifier.drawBehind {
                        // A stroke is centred on its path. Shifting the rect out by half the width
                        // puts the stroke's inner edge on the card outline. Widening the corner
                        // radius by the same half keeps it concentric with the 12.dp shape.
                        val sw = c.rimWidth.toPx()
                        drawRoundRect(
                            color = c.rim,
                            topLeft = Offset(-sw / 2f, -sw / 2f),
                            size = Size(size.width + sw, size.height + sw),
                            cornerRadius = CornerRadius(12.dp.toPx() + sw / 2f),
                            style = Stroke(width = sw),
                        )
                    } else Modifier,
                ),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = c.fill),
            elevation = CardDefaults.cardElevation(defaultElevation = 3.dp, pressedElevation = 1.dp),
            interactionSource = pressSource,
        ) {
            // The minimum height reserves room for all three lines, so tiles with and without an
            // owner line are the same height. `CenterVertically` centres the two-line case inside
            // the spare space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = naturalH)
                    .padding(horizontal = 8.dp, vertical = CARD_PADDING_V),
                verticalArrangement = Arrangement.spacedBy(CARD_LINE_GAP, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = table.label,
                    style = styles.name,
                    textAlign = TextAlign.Center,
                    color = c.text,
                    maxLines = 1,
                )
                // This shows the total whenever an order exists, even if the total is zero.
                if (table.orderCount > 0) {
                    Text(
                        text = CurrencyFormatter.format(table.totalAmount),
                        style = styles.amount,
                        maxLines = 1,
                        color = c.text,
                    )
                } else {
                    // No `maxLines` is set, so a long free hint may wrap onto a second line.
                    Text(text = "slobodan", style = styles.free, color = c.text)
                }
                if (lockedByOther) {
                    // The name falls back to "drugi" when it is null or blank.
                    Text(
                        text = table.lockedByUserName?.takeIf { it.isNotBlank() } ?: "drugi",
                        style = styles.owner,
                        color = c.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The badge is drawn after the Card, so it sits on top of the card. It is pushed 6.dp past
        // the top-end corner, and the Box does not clip it.
        if (readyCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 6.dp, y = (-6).dp)
                    .size(22.dp)
                    .background(READY_BADGE_GREEN, CircleShape)
                    .border(1.5.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Counts above nine collapse to "9+" so the text fits the 22.dp circle.
                Text(
                    text = if (readyCount > 9) "9+" else readyCount.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A grid tile: a [TableCard] at [tileSize], or at the phone sizes when [compactForFloorPlan]. A tap
 * on the ready badge acknowledges the ready items whatever the transfer mode.
 */
@Composable
fun TablesGridTile(
    table: TableStatus,
    currentUserId: Int,
    readyCount: Int,
    isTransferSource: Boolean,
    dimmed: Boolean,
    onTap: () -> Unit,
    onAcknowledge: () -> Unit,
    tileSize: TableTileSize,
    compactForFloorPlan: Boolean,
) {
    Box {
        TableCard(
            table = table,
            currentUserId = currentUserId,
            isSelectedAsTransferSource = isTransferSource,
            dimmed = dimmed,
            readyCount = readyCount,
            onClick = onTap,
            heightScale = if (compactForFloorPlan) 1f else tileSize.heightScale,
            text = if (compactForFloorPlan) PHONE_CARD_TEXT else tileSize.text,
        )
        if (readyCount > 0) {
            Box(Modifier.align(Alignment.TopEnd).offset(x = 6.dp, y = (-6).dp).size(22.dp).clickable(onClick = onAcknowledge))
        }
    }
}

/**
 * A fixed one-line sample gives the height of a single line in px, independent of the real label
 * text.
 */
private fun lineHeight(measurer: TextMeasurer, style: TextStyle): Int =
    measurer.measure(AnnotatedString("Sto 0"), style).size.height

/** The tile's four text styles — shared by [TableCard] and its minimum-height measurement. */
data class TableCardStyles(val name: TextStyle, val amount: TextStyle, val free: TextStyle, val owner: TextStyle)

/**
 * The tile's text styles at [text] scales: a bold `titleLarge` name, a semi-bold `bodySmall`
 * amount, a plain `bodySmall` free label (both at the amount scale) and a `labelSmall` owner.
 */
fun tableCardStyles(typography: Typography, text: TableCardText): TableCardStyles = TableCardStyles(
    name = typography.titleLarge.scaledBy(text.name).copy(fontWeight = FontWeight.Bold),
    amount = typography.bodySmall.scaledBy(text.amount).copy(fontWeight = FontWeight.SemiBold),
    free = typography.bodySmall.scaledBy(text.amount),
    owner = typography.labelSmall.scaledBy(text.owner),
)

/** Scales font size and line height by [factor]; `factor == 1f` returns the style unchanged. */
private fun TextStyle.scaledBy(factor: Float): TextStyle =
    if (factor == 1f) this else copy(
        fontSize = fontSize * factor,
        lineHeight = if (lineHeight.isUnspecified) lineHeight else lineHeight * factor,
    )

/**
 * The tile's minimum height in [Dp], given [phoneLines] — the three phone line heights
 * (label + amount + owner) already converted from measured px by the caller.
 *
 * The line heights, the two line gaps and the vertical padding are summed and the whole result is
 * multiplied by [heightScale]; `heightScale`=1f gives the phone height.
 */
fun tableCardMinHeight(phoneLines: Dp, heightScale: Float): Dp =
    (phoneLines + CARD_LINE_GAP * 2 + CARD_PADDING_V * 2) * heightScale

/**
 * The adaptive tile sizing — the grid's minimum cell width, height scale and text scales. Phone
 * uses the phone width and natural type; tablet uses wider columns, a height scale of the width
 * ratio and [TABLET_CARD_TEXT].
 */
data class TableTileSize(val minCell: Dp, val heightScale: Float, val text: TableCardText = PHONE_CARD_TEXT)

/**
 * Dp / Dp yields a Float, so the height scale is 180 / 110 ≈ 1.636. This keeps the tablet tile's
 * aspect roughly that of the phone tile.
 */
fun tableTileSize(tablet: Boolean): TableTileSize = if (tablet) {
    TableTileSize(
        minCell = TABLET_TILE_MIN_WIDTH,
        heightScale = TABLET_TILE_MIN_WIDTH / PHONE_TILE_MIN_WIDTH,
        text = TABLET_CARD_TEXT,
    )
} else {
    // The phone size keeps the default `PHONE_CARD_TEXT` and does not scale height.
    TableTileSize(minCell = PHONE_TILE_MIN_WIDTH, heightScale = 1f)
}

/**
 * How many columns an adaptive grid fits when each cell needs ≥ [minWidth] plus [gap] between
 * cells. At least 1 column.
 */
fun tableGridColumns(available: Float, gap: Float, minWidth: Float): Int =
    ((available + gap) / (minWidth + gap)).toInt().coerceAtLeast(1)
