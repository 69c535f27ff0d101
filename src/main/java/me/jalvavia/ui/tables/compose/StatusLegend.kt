package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Locale

import kotlin.math.min

import me.jalvavia.data.model.table.TableStatus

/** How far a dot's ring starts out from its fill towards white (dark background) or black (light background). */
private const val RING_LIFT = 0.35f

/** Whether [table] is free, locked by the current user, or locked by someone else. */
fun tableState(table: TableStatus, currentUserId: Int): TableState =
    when (table.lockedByUserId) {
        // A null lock means free; the id is compared with currentUserId only after that.
        null -> TableState.FREE
        currentUserId -> TableState.MINE
        else -> TableState.OTHER
    }

/** Counts the tables per [TableState]; a state with no tables counts as 0. */
fun tableCounts(tables: Collection<TableStatus>, currentUserId: Int): TableCounts {
    // eachCount leaves out states that have no tables, which is why each lookup falls back to 0.
    val byState = tables.groupingBy { tableState(it, currentUserId) }.eachCount()
    return TableCounts(
        byState[TableState.FREE] ?: 0,
        byState[TableState.MINE] ?: 0,
        byState[TableState.OTHER] ?: 0,
    )
}

/** The three legend entries (free, mine, taken) with their counts and any extra floor colours for free and mine. */
fun tableLegendEntries(
    counts: TableCounts,
    freeColors: List<Color> = emptyList(),
    mineColors: List<Color> = emptyList(),
): List<LegendEntry> = listOf(
    LegendEntry(FREE_FILL, "Slobodni", counts.free, freeColors),
    LegendEntry(MINE_FILL, "Vaši", counts.mine, mineColors),
    LegendEntry(OTHER_FILL, "Zauzeti", counts.other),
)

/**
 * Taken tables never get extra colours, so only the free and mine entries can show more than one
 * dot.
 */
fun tableLegendEntries(tables: Collection<TableStatus>, currentUserId: Int): List<LegendEntry> {
    // The distinct custom fills of the tables in [state], leaving out the state's own default fill.
    fun colorsIn(state: TableState, defaultFill: Color): List<Color> =
        tables
            .filter { tableState(it, currentUserId) == state }
            .mapNotNull { customTableFill(it.color) }
            .filter { it != defaultFill }
            .distinct()

    return tableLegendEntries(
        tableCounts(tables, currentUserId),
        colorsIn(TableState.FREE, FREE_FILL),
        colorsIn(TableState.MINE, MINE_FILL),
    )
}

/** The legend as one sentence, e.g. "Slobodni 3, vaši 1, zauzeti 2": only the first word keeps its capital. */
fun legendDescription(entries: List<LegendEntry>): String =
    entries.mapIndexed { index, entry ->
        val word = if (index == 0) entry.word else entry.word.lowercase(Locale.ROOT)
        "$word ${entry.count}"
    }.joinToString(", ")

/**
 * The ring colour a legend dot of [fill] needs to stand out on [background], or null when none is needed.
 * On a light background a dot with enough contrast gets no ring; otherwise the ring is the fill pushed
 * towards white (dark background) or black (light background) until it reaches a 3:1 contrast.
 */
fun legendDotRing(fill: Color, background: Color): Color? {
    // Backgrounds with luminance under 0.5 count as dark and push the ring towards white; anything
    // from 0.5 up counts as light and pushes it towards black.
    val dark = background.luminance() < 0.5f
    // Only a light background can skip the ring, so on a dark background every dot gets one, even
    // when its fill already has enough contrast.
    if (!dark && contrastRatio(fill, background) >= 3f) return null
    val toward = if (dark) Color.White else Color.Black
    var lift = RING_LIFT
    var ring = lerp(fill, toward, lift)
    // Steps of 0.05 from 0.35 reach exactly 1 after 13 steps (0.35 + 13 × 0.05), where the ring is
    // pure white or black and the loop stops.
    while (contrastRatio(ring, background) < 3f && lift < 1f) {
        lift = min(1f, lift + 0.05f)
        ring = lerp(fill, toward, lift)
    }
    // At full lift the ring may still be below 3:1, and it is returned anyway, so the result is
    // never null past the early return.
    return ring
}

/** A flat row of "[dot] Word count" pairs for the table-floor legend. Subtle on purpose — text
 * carries the meaning (the colour only reinforces it), so it reads like a caption above the grid not a key
 * fighting for attention. A dot leads each entry and a generous gap separates them; the optional
 * [trailing] slot sits on the right of the same row.
 */
@Composable
fun StatusLegend(
    entries: List<LegendEntry>,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodySmall,
    /** Optional content appended on the right (a description toggle, an action…) — keeps a short legend and
     * its affordance on one line instead of stacking the action under the legend. */
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val chrome = MaterialTheme.colorScheme.onSurfaceVariant
    // The surface every swatch sits on, which is what `legendDotRing` grounds against.
    val ground = MaterialTheme.colorScheme.background
    Row(
        modifier
            .fillMaxWidth()
            // The whole row reads as ONE caption announced as a single sentence, not a coloured swatch +
            // word per entry that a screen reader renders as several unconnected tokens.
            .clearAndSetSemantics { contentDescription = legendDescription(entries) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the legend take only the width left after the spacer and trailing
        // content, so the trailing slot is never pushed off the row.
        FlowRow(
            // Takes the width the trailing action leaves, so the two share one line and only the legend
            // wraps when they run out of room.
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The entry order here is also the order of the spoken description, where only the
            // first word keeps its capital.
            entries.forEach { entry ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each entry leads with its own colour plus any extra floor colours it covers, so the
                    // legend reflects what the floor is showing. Grounded against the map background so no
                    // dot's own colour can paint it invisible (see `legendDotRing`).
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Top) {
                        (listOf(entry.color) + entry.alsoColors).forEach { LegendDot(it, legendDotRing(it, ground)) }
                    }
                    Text(
                        text = entry.word,
                        color = chrome,
                        maxLines = 1,
                        style = style,
                    )
                    // The count in bold so the numbers scan as the payload of the row.
                    Text(
                        text = entry.count.toString(),
                        color = chrome,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = style,
                    )
                }
            }
        }
        // The 12dp gap is added only when there is trailing content, so a legend on its own has no
        // empty space on the right.
        if (trailing != null) {
            Spacer(Modifier.width(12.dp))
            trailing()
        }
    }
}

/** A small filled dot for one legend swatch — no ring, except when the fill lacks contrast against the
 * map's background, where a ring grounds it. */
@Composable
private fun LegendDot(fill: Color, ring: Color?) {
    // Order matters: the first background fills the whole 10dp circle with the ring colour, the
    // padding then insets by 1.5dp, and the fill covers a 7dp circle inside it, leaving a 1.5dp
    // ring.
    Box(
        Modifier
            .size(10.dp)
            .clip(CircleShape)
            .background(ring ?: fill) // The ring, where the fill needs grounding.
            .padding(if (ring != null) 1.5f.dp else 0.dp)
            .clip(CircleShape)
            .background(fill),
    )
}
