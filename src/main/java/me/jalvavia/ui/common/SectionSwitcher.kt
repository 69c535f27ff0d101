/*
 * Chooses how a list of sections is shown, either as a grid of selectable cells or as a field that
 * opens a bottom sheet, and decides whether an occupancy count fits beside it. SectionSwitcher
 * measures label and count text once. Inside BoxWithConstraints it passes those widths and the
 * available width to sectionRow, which calls sectionLayout up to three times, each time with a
 * different reserved count width taken off. The resulting CountShown mode picks between the count
 * text with the word and the bare numbers. SectionField keeps its own open flag for the sheet and
 * shows either the count or the current option's badge.
 */
package me.jalvavia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Switch between sections: a row of cells when the labels fit, otherwise a field that opens a
 * sheet. An optional occupancy count sits beside it; room for the widest count text is reserved
 * so the row doesn't shift as the count changes.
 */
@Composable
fun <T> SectionSwitcher(
    options: List<OptionItem<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    fieldLabel: String = "Sekcija",
    count: SectionCount? = null,
    keepCountRoom: Boolean = count != null,
    countScale: Float = 1f,
) {
    // Returning here means SectionField's options.first() always has an element to return.
    if (options.isEmpty()) return
    val textMeasurer = rememberTextMeasurer()
    val baseDensity = LocalDensity.current
    // Only fontScale is scaled, so the count text grows or shrinks with countScale while dp-based
    // padding stays the same; at a scale of 1 the ambient density is reused.
    val countDensity = remember(baseDensity, countScale) {
        if (countScale == 1f) baseDensity else Density(baseDensity.density, baseDensity.fontScale * countScale)
    }
    // Widths are measured in the cell label style and recomputed only when options or density
    // change; sectionLayout compares them against the available width.
    val labelWidths = remember(options, baseDensity) {
        options.map { option ->
            with(baseDensity) {
                textMeasurer.measure(option.label, TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium))
                    .size.width.toDp()
            }
        }
    }
    val countTexts = count?.let { sectionCountText(it, withWord = false) }
    // rooms.first is the width reserved for "taken/total zauzeto" and rooms.second the width for
    // the bare numbers; both include pill padding and gap. Measuring "88/88" alongside the real
    // text keeps the reserved width from shrinking when counts have fewer digits, so "3/9" still
    // gets the room of "88/88".
    val rooms = remember(countTexts, keepCountRoom, baseDensity, countDensity) {
        // With zero room, sectionRow receives 0.dp and always returns CountShown.NONE.
        if (!keepCountRoom) return@remember 0.dp to 0.dp
        val shortWidth = listOfNotNull(COUNT_ROOM, countTexts).maxOf {
            with(baseDensity) {
                textMeasurer.measure(it, COUNT_STYLE, density = countDensity).size.width.toDp()
            }
        }
        // The suffix measured here is the same word sectionCountText appends, so this width
        // matches the label shown in WITH_WORD mode.
        val wordWidth = listOfNotNull(COUNT_ROOM, countTexts).maxOf {
            with(baseDensity) {
                textMeasurer
                    .measure("$it zauzeto", COUNT_STYLE, density = countDensity)
                    .size
                    .width
                    .toDp()
            }
        }
        countRoom(wordWidth) to countRoom(shortWidth)
    }
    // Layout and count mode depend on the available width.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // maxWidth can change with each constraint pass, so layout and count mode are recomputed
        // here rather than remembered.
        val sectionRow = sectionRow(labelWidths, maxWidth, countRoom = rooms.first, shortCountRoom = rooms.second)
        val countLabel = count?.let { sectionCountText(it, sectionRow.count == CountShown.WITH_WORD) }
        when (val layout = sectionRow.layout) {
            is SectionLayout.Cells -> {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        OptionSelector(
                            options = options,
                            selected = selected,
                            onSelect = onSelect,
                            modifier = if (layout.half) {
                                // A lone section that fits in half the row takes half the width,
                                // capped at 240dp, instead of stretching across it.
                                Modifier.fillMaxWidth(0.5f).widthIn(max = 240.dp)
                            } else {
                                Modifier
                            },
                            columns = layout.columns,
                            false,
                        )
                    }
                    // When keepCountRoom is true but count is null, the box is still placed with
                    // no content, so the row keeps the reserved space.
                    if (sectionRow.count != CountShown.NONE) {
                        Spacer(Modifier.width(COUNT_GAP))
                        // The Spacer already uses COUNT_GAP, which countRoom includes, so the gap
                        // is subtracted here to keep the total equal to the width sectionRow
                        // reserved.
                        Box(
                            Modifier.width(
                                (
                                    if (sectionRow.count == CountShown.WITH_WORD) {
                                        rooms.first
                                    } else {
                                        rooms.second
                                    } -
                                        COUNT_GAP
                                    ),
                            ),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            if (count != null && countLabel != null) {
                                CompositionLocalProvider(LocalDensity provides countDensity) {
                                    sectionCountBadge(countLabel, count)
                                }
                            }
                        }
                    }
                }
            }
            // sectionRow gives a field WITH_WORD whenever any room is reserved, so here the count
            // is dropped only when no room was reserved.
            SectionLayout.Field ->
                SectionField(
                    options = options,
                    selected = selected,
                    onSelect = onSelect,
                    label = fieldLabel,
                    count = count.takeIf { sectionRow.count != CountShown.NONE },
                    countText = countLabel,
                    countDensity = countDensity,
                )
        }
    }
}

/** Horizontal padding of the count pill, and the gap between the switcher and the pill. */
private val COUNT_PILL_PADDING = 10.dp
private val COUNT_GAP = 8.dp

/** Sample count text whose width is always reserved for the pill. */
private const val COUNT_ROOM = "88/88"
private const val COUNT_WORD = "zauzeto"
private val COUNT_STYLE = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Bold)

/** The width the count pill takes out of the row when it's allowed to appear. */
fun countRoom(textWidth: Dp): Dp = textWidth + COUNT_PILL_PADDING + COUNT_GAP

/**
 * Rows needed by a layout, rounded up: 5 sections in 3 columns need (5 + 2) / 3 = 2 rows. A field
 * counts as Int.MAX_VALUE rows, so in sectionRow it never beats a cell layout.
 */
private fun rowsOf(layout: SectionLayout, sections: Int): Int = when (layout) {
    is SectionLayout.Cells -> (sections + layout.columns - 1) / layout.columns
    SectionLayout.Field -> Int.MAX_VALUE
}

/**
 * Picks the layout and count mode, allowing the count only if it adds no rows to the layout chosen
 * without it. The full count room is tried first, then the short one, and the count is dropped if
 * both add rows. For example, 5 labels fit one row at full width but need two rows of 3 with the
 * full room; if they still fit one row with the shorter room, the result is one row with NUMBERS.
 */
fun sectionRow(
    labelWidths: List<Dp>,
    width: Dp,
    countRoom: Dp,
    shortCountRoom: Dp,
): SectionRow {
    val layout = sectionLayout(labelWidths, width)
    if (countRoom <= 0.dp) return SectionRow(layout, CountShown.NONE)
    // A field always has room for the full count.
    if (layout == SectionLayout.Field) return SectionRow(layout, CountShown.WITH_WORD)
    val rows = rowsOf(layout, labelWidths.size)
    // At this point layout is always Cells, so rows is finite, and a narrower width that yields a
    // field is always rejected.
    val spacious = sectionLayout(labelWidths, width - countRoom)
    if (rowsOf(spacious, labelWidths.size) <= rows) return SectionRow(spacious, CountShown.WITH_WORD)
    val compact = sectionLayout(labelWidths, width - shortCountRoom)
    if (rowsOf(compact, labelWidths.size) <= rows) return SectionRow(compact, CountShown.NUMBERS)
    return SectionRow(layout, CountShown.NONE)
}

fun sectionCountText(
    count: SectionCount,
    withWord: Boolean,
): String = if (withWord) {
    "${count.taken}/${count.total} $COUNT_WORD"
} else {
    "${count.taken}/${count.total}"
}

fun sectionCountDescription(count: SectionCount): String = "Zauzeto ${count.taken} od ${count.total}"

/**
 * Picks the section layout for the given width: one row of cells if every label fits, two rows
 * for up to [MAX_TWO_ROW_SECTIONS] sections, otherwise a field. A single section gets a
 * half-width cell when it fits into half of the row.
 */
fun sectionLayout(
    labelWidths: List<Dp>,
    width: Dp,
    cellPadding: Dp = 10.dp,
): SectionLayout {
    // A cell fits when the widest label plus padding on both sides is no wider than one column,
    // after 8dp of outer margin and 4dp between neighbouring columns. For example, 360dp and 3
    // columns give (360 - 8 - 8) / 3 ≈ 114.7dp per column, enough for a 90dp label with 10dp
    // padding each side.
    fun fits(
        widest: Dp,
        cellPadding: Dp,
        width: Dp,
        columns: Int,
    ): Boolean = widest + cellPadding * 2 <= (width - 8.dp - 4.dp * (columns - 1)) / columns

    // Zero or one label always gives one column; the two-column test only sets the half-width
    // flag, and an empty list is treated as a 0dp label.
    if (labelWidths.size <= 1) return SectionLayout.Cells(1, fits(labelWidths.maxOrNull() ?: 0.dp, cellPadding, width, 2))
    val widest = labelWidths.maxOrNull() ?: 0.dp
    if (fits(widest, cellPadding, width, labelWidths.size)) {
        return SectionLayout.Cells(labelWidths.size)
    }
    if (labelWidths.size <= MAX_TWO_ROW_SECTIONS) {
        // Rounding up puts the extra cell in the first row: 7 sections give 4 columns, and 2
        // sections give 1 column stacked in two rows.
        val columns = (labelWidths.size + 1) / 2
        if (fits(widest, cellPadding, width, columns)) {
            return SectionLayout.Cells(columns)
        }
    }
    return SectionLayout.Field
}

/** Nine or more sections never split into two rows of cells. */
private const val MAX_TWO_ROW_SECTIONS = 8

/**
 * Shows the selected option's label in a bordered field. Tapping it sets open, which shows a
 * bottom sheet of options, and dismissing the sheet clears it again. The same flag is also handed
 * to sectionFieldOptions as a setter.
 */
@Composable
private fun <T> SectionField(
    options: List<OptionItem<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    label: String,
    count: SectionCount?,
    countText: String?,
    countDensity: Density,
) {
    var open by remember { mutableStateOf(false) }
    // A selected value that matches no option falls back to the first option.
    val current = options.firstOrNull { it.value == selected } ?: options.first()
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(12.dp)
    // selectable with selected = false and Role.Button makes the whole field a single tappable
    // button for accessibility, not a selected item.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, AtlasFormColors.fieldBorder, shape)
            .selectable(selected = false, role = Role.Button, onClick = { open = true })
            .padding(start = 14.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(label, color = colors.onSurfaceVariant, fontSize = 12.sp)
        Text(
            current.label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (count != null && countText != null) {
            CompositionLocalProvider(LocalDensity provides countDensity) {
                // Accessibility services read the sentence from sectionCountDescription instead of
                // the slash-separated text.
                CountBadge(
                    countText,
                    modifier = Modifier.clearAndSetSemantics {
                        contentDescription = sectionCountDescription(count)
                    },
                    muted = true,
                )
            }
        } else {
            // Without a count, the current option's own badge, if it has one, takes the same spot.
            current.badge?.let { CountBadge(it, muted = current.badgeMuted) }
        }
        Icon(AppIcons.expandMore, null, tint = colors.onSurfaceVariant)
    }
    if (open) {
        AtlasBottomSheet(onDismiss = { open = false }) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SheetHeader(title = label)
                // Height is capped at 460dp so long lists scroll inside the sheet, and
                // selectableGroup groups the option rows for accessibility.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp).selectableGroup(),
                ) {
                    sectionFieldOptions(
                        options = options,
                        selected = selected,
                        colors = colors,
                        onSelect = onSelect,
                        open = { open = it },
                    )
                }
            }
        }
    }
}
