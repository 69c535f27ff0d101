package me.jalvavia.ui.lezaljke

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.ui.common.TileGridSkeleton
import me.jalvavia.ui.tables.compose.LegendEntry
import me.jalvavia.ui.tables.compose.StatusLegend

/** Side gutter of the chair board, and the gap between chairs. */
internal val BOARD_GUTTER = 16.dp
internal val CHAIR_GAP = 8.dp

/** Side inset of the search bar's field, so a bar widened by it lines up with the board. */
internal val LIST_SEARCH_SIDE = 16.dp

/** Largest chair on a tablet board; the smallest is [chairTileMin]. */
internal val TABLET_CHAIR_SIZE = 96.dp

/** Smallest chair at the normal font size. */
private val CHAIR_TILE_MIN = 56.dp

/** A tablet chair this many times the smallest one gets the large label. */
private const val LARGE_TEXT_RATIO = 1.5f

/** The smallest chair tile; it grows with a larger system font so the label still fits. */
@Composable
internal fun chairTileMin(): Dp = CHAIR_TILE_MIN * LocalDensity.current.fontScale.coerceAtLeast(1f)

/**
 * Tablet: one chair size for the whole board, as many columns as the widest row has chairs (fewer
 * when even [min] px chairs don't fit in [available] px), each between [min] and [max] px.
 */
internal fun tabletChairCells(available: Int, gap: Int, min: Float, max: Float, widestRow: Int): List<Int> {
    val fit = ((available + gap) / (min + gap)).toInt().coerceAtLeast(1)
    val columns = minOf(widestRow.coerceAtLeast(1), fit)
    val size = ((available - gap * (columns - 1)).toFloat() / columns).coerceIn(min, max)
    return List(columns) { size.toInt() }
}

/** Width in px of a tablet board of [cells] with [gap] between them, at most [cap]. */
internal fun tabletBoardColumn(cells: List<Int>, gap: Int, cap: Int): Int =
    (cells.sum() + gap * (cells.size - 1).coerceAtLeast(0)).coerceAtMost(cap)

/** Whether tablet chairs of [cell] px are big enough for the large label. */
internal fun tabletChairLargeText(cell: Float, tileMin: Float): Boolean = cell >= tileMin * LARGE_TEXT_RATIO

/**
 * Phone: as many columns as chairs of [min] px fit in [available] px, but no more than the widest
 * row holds unless fewer columns would stretch a chair past [max] px.
 */
internal fun chairColumnCount(available: Int, spacing: Int, min: Float, max: Float, widestRow: Int): Int {
    val fit = ((available + spacing) / (min + spacing)).toInt().coerceAtLeast(1)
    val fewestWithinMax = ceil((available + spacing) / (max + spacing)).toInt().coerceAtLeast(1)
    return minOf(fit, maxOf(widestRow, fewestWithinMax))
}

/** Centres [modifier]'s content in a column [width] wide. */
internal fun inBoardColumn(modifier: Modifier, width: Dp): Modifier =
    modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).width(width)

/** Placeholder board while the chairs load. */
@Composable
internal fun BoardSkeleton() {
    TileGridSkeleton(columns = 5, rows = 4, modifier = Modifier.padding(BOARD_GUTTER, 8.dp), gap = CHAIR_GAP)
}

/** Counts of free, own and taken chairs; with canopies in the section, the key telling them from deck chairs. */
@Composable
internal fun ChairLegend(counts: ChairCounts, sectionHasCanopy: Boolean, contentPadding: Dp?) {
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val keys = if (sectionHasCanopy) listOf(CanopyLegendKey(true, "Baldahin"), CanopyLegendKey(false, "Ležaljka")) else emptyList()
    val tone = MaterialTheme.colorScheme.onSurfaceVariant
    StatusLegend(
        entries = listOf(
            LegendEntry(chairColors(ChairState.FREE, dark).fill, "Slobodne", counts.free),
            LegendEntry(chairColors(ChairState.MINE, dark).fill, "Vaše", counts.mine),
            LegendEntry(chairColors(ChairState.OTHER, dark).fill, "Zauzete", counts.other),
        ),
        modifier = (contentPadding?.let { inBoardColumn(Modifier, it) } ?: Modifier.padding(horizontal = BOARD_GUTTER))
            .padding(vertical = 6.dp),
        trailing = if (keys.isEmpty()) null else {
            {
                keys.forEach { key ->
                    Row(Modifier.padding(start = 10.dp), Arrangement.spacedBy(5.dp), Alignment.CenterVertically) {
                        CanopyMark(key.filled, tone)
                        Text(key.word, color = tone, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
    )
}

/**
 * The board: each row's title across the grid, then its chairs. A tap on a taken chair goes to
 * [onOccupiedTap], on a free one to [onTapFree]; no chair takes taps while an operation runs.
 */
internal fun LazyGridScope.chairGridContent(
    chairs: List<ChairRow>,
    currentUserId: Int,
    opInFlight: Boolean,
    onOccupiedTap: (TableStatus) -> Unit,
    onTapFree: (TableStatus) -> Unit,
    largeText: Boolean,
) {
    chairs.forEach { row ->
        chairRowTitle(row, chairs.size)?.let { title ->
            item(key = "row:${row.key}", span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    title,
                    Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        items(row.chairs, key = { it.id }) { chair ->
            ChairTile(chair, chairState(chair, currentUserId), !opInFlight, largeText) {
                if (chair.isOccupied) onOccupiedTap(chair) else onTapFree(chair)
            }
        }
    }
}

/** One chair: its state's fill and rim, its label, and a filled mark for a canopy. */
@Composable
private fun ChairTile(chair: TableStatus, state: ChairState, enabled: Boolean, largeText: Boolean, onClick: () -> Unit) {
    val colors = chairColors(state, MaterialTheme.colorScheme.background.luminance() < 0.5f)
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(colors.fill)
            .border(2.dp, colors.rim, shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            chair.label,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = if (largeText) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleSmall,
        )
        Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) { CanopyMark(chair.isCanopy, Color.White) }
    }
}

/** The canopy key's mark: filled for a canopy, a ring for a deck chair. */
@Composable
private fun CanopyMark(filled: Boolean, color: Color) {
    Box(
        Modifier
            .size(8.dp)
            .clip(CircleShape)
            .then(if (filled) Modifier.background(color) else Modifier.border(1.5.dp, color, CircleShape)),
    )
}
