package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.article.CategoryType
import me.jalvavia.ui.auth.compose.theme.themedOnPrimaryColor
import me.jalvavia.ui.auth.compose.theme.themedPrimaryColor
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.MenuIcons
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.util.pluralMe
import kotlin.math.floor

/** Default and minimum number of group columns per row. */
internal const val GROUPS_PER_ROW = 4

/** Group names show at most this many lines. */
internal const val GROUP_NAME_MAX_LINES = 2

/** Fixed categorisations in display order, with their header labels. */
internal val GROUP_TYPES = CategoryType.displayOrder.map { it to groupTypeLabel(it) }

/** Narrowest equal share of the row at which all groups may still share one row. */
internal val ONE_ROW_GROUP_MIN_WIDTH = 48.dp
internal val LARGE_TILE_HEIGHT = 88.dp

/**
 * Padding on each side of a large tile's name, doubled when measuring natural widths.
 */
internal val LARGE_TILE_SIDE_PADDING = 12.dp

/**
 * Exhaustive over CategoryType, so a new type does not compile until it has a label.
 */
fun groupTypeLabel(type: CategoryType): String = when (type) {
    CategoryType.DRINKS -> "PI\u0106E"
    CategoryType.FOOD -> "HRANA"
    CategoryType.OTHER -> "OSTALO"
}

/** How many columns of at least [minWidth] fit into [available], never fewer than [GROUPS_PER_ROW]. */
internal fun groupsPerRow(available: Dp, minWidth: Dp, gap: Dp): Int =
    maxOf(GROUPS_PER_ROW, ((available + gap) / (minWidth + gap)).toInt())

/** Widths that let up to [perRow] columns fill [rowWidth]: equal widths when every natural width
 *  fits the equal share, otherwise each natural width plus an equal share of the leftover.
 *  `null` when there are no columns, more than [perRow], or the natural widths don't fit at all. */
internal fun fittedGroupWidths(
    rowWidth: Dp,
    gap: Dp,
    naturalWidths: List<Dp>,
    perRow: Int,
): List<Dp>? {
    val visible = naturalWidths.size
    if (visible == 0 || visible > perRow) return null
    // Only gaps between visible columns are taken out. For row 400, gap 8 and natural
    // [60,100,140], inner is 384 and equal is 128; 140 exceeds it, so the 84 left over gives 28
    // each: [88,128,168], which fills 400 with the gaps. Natural [60,100,120] would give
    // [128,128,128].
    val inner = rowWidth - gap * (visible - 1).toFloat()
    val equal = inner / visible.toFloat()
    if (naturalWidths.all { it <= equal }) return List(visible) { equal }
    val totalNatural = naturalWidths.fold(0.dp) { sum, w -> sum + w }
    val leftover = inner - totalNatural
    // The names are wider than the row together; null makes the caller fall back to slot widths
    // and a scrolling row.
    if (leftover < 0.dp) return null
    val share = leftover / visible.toFloat()
    return naturalWidths.map { it + share }
}

/** Columns of the large tile grid: the fullest group count, capped at [perRow], at least one. */
internal fun largeTileColumns(fullest: Int, perRow: Int): Int =
    minOf(fullest, perRow).coerceAtLeast(1)

/** Whether more than [perRow] groups can share one row: only when the row setting allows it,
 *  the equal share is at least [ONE_ROW_GROUP_MIN_WIDTH] and every name fits that share. */
internal fun groupsShareOneRow(rowWidth: Dp, gap: Dp, naturalWidths: List<Dp>, perRow: Int, rowsSetting: Int): Boolean {
    // Two rows (rowsSetting 2) rule this out, and with at most perRow groups the normal layout
    // already fits them. For row 600, gap 8 and 6 groups, fair is (600 - 40) / 6 ≈ 93dp, so every
    // name must measure at most that.
    val visible = naturalWidths.size
    if (rowsSetting !in 0..1 || visible <= perRow) return false
    val fair = (rowWidth - gap * (visible - 1).toFloat()) / visible.toFloat()
    if (fair < ONE_ROW_GROUP_MIN_WIDTH) return false
    return naturalWidths.all { it <= fair }
}

/** The first category of the first type, in [GROUP_TYPES] order, that has one. */
internal fun firstGroupCategory(categories: List<Category>): Category? =
    GROUP_TYPES.firstNotNullOfOrNull { (type, _) -> categories.firstOrNull { it.type == type } }

/**
 * An index into GROUP_TYPES; a type absent from it ranks -1 and sorts first.
 */
private fun typeRank(type: CategoryType): Int = GROUP_TYPES.indexOfFirst { it.first == type }

/** The flat (no type tabs) group order: [Category.displayOrder] first (nulls last), then the
 *  type order, then the name. */
internal fun flatGroupOrder(categories: List<Category>): List<Category> = categories.sortedWith(
    compareBy<Category> { it.displayOrder ?: Int.MAX_VALUE }
        .thenBy { typeRank(it.type) }
        .thenBy { it.name.lowercase() },
)

/** The group a panel opens on: the top of the flat order, or the first grouped category. */
internal fun openingGroup(categories: List<Category>, flat: Boolean): Category? =
    if (flat) flatGroupOrder(categories).firstOrNull() else firstGroupCategory(categories)

/** Splits the groups into the row's columns: one group each, or two per column (top row first,
 *  paired top-down) when two rows are asked for, or when one row isn't forced and the groups
 *  don't fit [perRow]. */
internal fun groupColumns(groups: List<Category>, rowsSetting: Int, perRow: Int = GROUPS_PER_ROW): List<List<Category>> =
    when {
        // The "always one row" value.
        rowsSetting == 1 -> groups.map { listOf(it) }
        rowsSetting == 2 || groups.size > perRow -> {
            // The top row takes at least perRow groups, so a second row fills only once the top is
            // full. With 6 groups and perRow 4, top is 4 and bottom is 2, giving
            // [g0,g4],[g1,g5],[g2],[g3]. With 10, top is 5 and every column holds two. With
            // rowsSetting 2 and only 3 groups, bottom is empty and each column holds one.
            val top = groups.take(maxOf(perRow, (groups.size + 1) / 2))
            val bottom = groups.drop(top.size)
            top.mapIndexed { i, group -> listOfNotNull(group, bottom.getOrNull(i)) }
        }
        else -> groups.map { listOf(it) }
    }

fun searchResultsLine(count: Int, query: String): String {
    // pluralMe picks the word form from count.
    val word = pluralMe(count, "REZULTAT", "REZULTATA", "REZULTATA")
    return "$count $word ZA \u201e${query.trim().uppercase()}\u201c \u00b7 SVE GRUPE"
}

/** The type label of the first product category whose type is known. */
fun resultTypeTag(productCategoryIds: List<Int>, categoryTypes: Map<Int, CategoryType>): String? =
    productCategoryIds.firstNotNullOfOrNull { categoryTypes[it] }?.let { groupTypeLabel(it) }

/** Left panel: the type tabs and the selected type's groups in one scrollable row (two per
 *  column when [groupColumns] pairs them), or every group in flat order without tabs when
 *  [flat]. While [searching], a results line takes its place. */
@Composable
fun SalesGroupsPanel(
    categories: List<Category>,
    selectedCategory: Category?,
    onCategorySelect: (Category) -> Unit,
    rowsSetting: Int,
    tileColors: TileColors,
    modifier: Modifier = Modifier,
    searchQuery: String = "",
    searching: Boolean = searchQuery.isNotBlank(),
    resultCount: Int = 0,
    minButtonWidth: Dp? = null,
    scale: Float = 1f,
    showGroups: Boolean = true,
    flat: Boolean = false,
    fillRow: Boolean = false,
    /** Reports whether the group widths were fitted to the names. */
    onSizedToNames: ((Boolean) -> Unit)? = null,
    oneRowFirst: Boolean = false,
    /** Reports whether all groups share one row. */
    onOneRow: ((Boolean) -> Unit)? = null,
    largeTiles: Boolean = false,
    tileFrame: CategoryTileFrame = CategoryTileFrame.NEUTRAL,
    /** Reports the column count of the large tile grid. */
    onLargeTileColumns: ((Int) -> Unit)? = null,
    largeTileMetrics: LargeTileMetrics = LargeTileMetrics.TABLET,
) {
    // Half-alpha surfaceVariant composited over the background gives an opaque strip, shared with
    // the search results line.
    val strip = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        .compositeOver(MaterialTheme.colorScheme.background)
    // This early return skips every remember below it, so while searching they leave composition;
    // afterwards the picked tab and scroll position start fresh.
    if (searching) {
        SearchResultsLine(
            text = searchResultsLine(resultCount, searchQuery),
            background = strip,
            modifier = modifier,
            scale = scale,
        )
        return
    }
    // Every type gets an entry, empty when it has no categories, so tabs can be disabled by
    // emptiness.
    val byType = remember(categories) {
        GROUP_TYPES.associate { (type, _) -> type to categories.filter { it.type == type } }
    }
    // The type last picked on a tab, used when the selected category doesn't decide it.
    var pickedType by remember { mutableStateOf<CategoryType?>(null) }
    // The selection's type is looked up by id in the current list, so a selection no longer
    // present leaves the tab to pickedType, then to the first type.
    val liveType = selectedCategory?.let { sel -> categories.firstOrNull { it.id == sel.id }?.type }
    val displayedType = liveType ?: pickedType ?: GROUP_TYPES.first().first
    val flatGroups = remember(categories, flat) { if (flat) flatGroupOrder(categories) else emptyList() }
    val buttons = if (flat) flatGroups else byType[displayedType].orEmpty()
    val scrollType = if (flat) null else displayedType
    // Recreated when the tab changes, so a new tab's row starts at the front. Flat mode keys on
    // null and keeps one state.
    val listState = remember(scrollType) { LazyListState() }
    val sidePadding = 12.dp * scale
    val gap = 8.dp * scale

    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Measured in Bold, the selected weight, so a name still fits once its button is selected.
    val nameStyle = MaterialTheme.typography.labelLarge.copy(
        fontSize = MaterialTheme.typography.labelLarge.fontSize * scale,
        fontWeight = FontWeight.Bold,
        lineHeight = MaterialTheme.typography.labelLarge.fontSize * scale * 1.1f,
    )
    BoxWithConstraints(modifier = modifier.fillMaxWidth().background(strip)) {
        // Widths are worked out inside the side padding.
        val rowWidth = maxWidth - sidePadding * 2f
        // Example: row 600, min width 100, gap 8 gives 608 / 108 = 5.6, so 5 columns. Narrow rows
        // still get GROUPS_PER_ROW.
        val perRow = if (minButtonWidth != null) groupsPerRow(rowWidth, minButtonWidth * scale, gap) else GROUPS_PER_ROW
        // The fallback column width whenever no fitted widths exist.
        val slotWidth = (rowWidth - gap * (perRow - 1).toFloat()) / perRow.toFloat()
        val largeColumns = if (largeTiles) {
            // The fullest type over all tabs, not the shown one, so tiles keep one width when
            // switching tabs.
            val fullest = (if (scrollType == null) categories.size else byType.values.maxOfOrNull { it.size } ?: 0)
            largeTileColumns(fullest, perRow)
        } else null
        if (largeColumns != null && onLargeTileColumns != null) SideEffect { onLargeTileColumns(largeColumns) }
        // Each group's width at its name's natural size, keyed by category id.
        val naturalWidths = if (fillRow && (showGroups || flat) && largeColumns == null) {
            remember(buttons, nameStyle, density, scale) {
                buttons.associate { group ->
                    val measured = measurer.measure(AnnotatedString(group.name), nameStyle, softWrap = false, maxLines = 1)
                    // 8dp covers GroupButton's 4dp text padding on each side; large tiles pad
                    // LARGE_TILE_SIDE_PADDING on both sides.
                    val horizontalChrome = if (largeTiles) LARGE_TILE_SIDE_PADDING * 2f else 8.dp
                    // The extra 1dp keeps pixel rounding from pushing a measured name onto a
                    // second line.
                    group.id to (with(density) { measured.size.width.toDp() } + horizontalChrome * scale + 1.dp)
                }
            }
        } else null
        // naturalWidths holds every button id here, so getValue finds each one.
        val oneRow = oneRowFirst && naturalWidths != null &&
            groupsShareOneRow(rowWidth, gap, buttons.map { naturalWidths.getValue(it.id) }, perRow, rowsSetting)
        if (oneRowFirst && onOneRow != null) SideEffect { onOneRow(oneRow) }
        // All buttons become columns when they share one row; with rowsSetting 0 or 1,
        // groupColumns then keeps one group per column.
        val columns = largeColumns ?: if (oneRow) buttons.size else perRow
        val grouped = remember(buttons, rowsSetting, columns) { groupColumns(buttons, rowsSetting, columns) }
        // Widths are floored to whole pixels.
        val sized = when {
            // Widths are floored to whole pixels so the columns plus gaps never round past the row
            // width.
            largeColumns != null -> remember(grouped, rowWidth, gap, largeColumns, density) {
                val width = with(density) { floor(largeTileWidth(rowWidth, gap, largeColumns).toPx()).toDp() }
                List(grouped.size) { width }
            }
            naturalWidths != null -> remember(grouped, rowWidth, gap, columns, naturalWidths, density) {
                // A two-row column is as wide as its wider name. A null result leaves each column
                // at slotWidth.
                fittedGroupWidths(rowWidth, gap, grouped.map { column -> column.maxOf { naturalWidths.getValue(it.id) } }, columns)?.map {
                    with(density) { floor(it.toPx()).toDp() }
                }
            }
            else -> null
        }
        if (fillRow && onSizedToNames != null) {
            // Fitted widths that are all equal (within half a dp) count as not sized to names.
            val sizedToNames = sized != null && sized.isNotEmpty() && sized.max() - sized.min() > 0.5.dp
            SideEffect { onSizedToNames(sizedToNames) }
        }
        // Scrolls to the start of the page holding the selection: index / columns * columns rounds
        // down to a multiple of columns, so with 4 columns, column 6 scrolls to 4. It reruns on a
        // tab, selection or column change only, reading grouped as composed at that time.
        LaunchedEffect(scrollType, selectedCategory?.id, columns) {
            val index = grouped.indexOfFirst { column -> column.any { it.id == selectedCategory?.id } }
            if (index >= 0) listState.scrollToItem(index / columns * columns)
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            if (!flat) {
                // The type tabs share the row equally.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = sidePadding, vertical = gap),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A tab records the type and selects its first group; disabled tabs for empty
                    // types never fire.
                    GROUP_TYPES.forEach { (type, label) ->
                        val groups = byType[type].orEmpty()
                        GroupTypeTab(
                            label = label,
                            selected = type == scrollType,
                            enabled = groups.isNotEmpty(),
                            onClick = {
                                pickedType = type
                                groups.firstOrNull()?.let(onCategorySelect)
                            },
                            modifier = Modifier.weight(1f),
                            scale = scale,
                        )
                    }
                }
            }
            if ((showGroups || flat) && grouped.isNotEmpty()) {
                // No tabs above in flat mode, so no divider either.
                if (!flat) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (sized == null || grouped.size > columns) Modifier.groupRowScrollBar(listState, sidePadding, gap)
                            else Modifier,
                        )
                        .padding(vertical = gap),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = sidePadding),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    flingBehavior = rememberSnapFlingBehavior(listState),
                ) {
                    // Columns keyed by their categories, so a column keeps its state when others come or go.
                    SalesGroupsPanelRowContent(
                        grouped, gap, largeTiles, searching, selectedCategory, tileColors, tileFrame, sized, slotWidth,
                        onCategorySelect, scale, largeTileMetrics,
                    )(this)
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

/** A type tab; dimmed and disabled when the type has no groups. [scale] multiplies the height
 *  and the label. */
@Composable
private fun GroupTypeTab(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    val primary = themedPrimaryColor()
    Surface(
        selected = selected,
        onClick = onClick,
        modifier = modifier.height(48.dp * scale).alpha(if (enabled) 1f else 0.38f),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp * scale),
        color = if (selected) primary else MaterialTheme.colorScheme.surface,
        shadowElevation = if (selected) 2.dp else 0.dp,
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) primary else MaterialTheme.colorScheme.outline,
        ),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = label,
                color = if (selected) themedOnPrimaryColor() else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontSize = MaterialTheme.typography.labelLarge.fontSize * scale,
                ),
            )
        }
    }
}

/** One group button: filled with the group's colour (or the theme primary) when selected;
 *  unselected, a small dot shows the group's colour. */
@Composable
internal fun GroupButton(
    name: String,
    selected: Boolean,
    accent: SettingsManager.ProductItemColor?,
    width: Dp,
    onClick: () -> Unit,
    scale: Float = 1f,
) {
    val tintFill = accent?.let { Color(it.backgroundColor) }
    val tintContent = accent?.let { Color(it.textColor) }
    val container = when {
        selected -> tintFill ?: themedPrimaryColor()
        else -> MaterialTheme.colorScheme.surface
    }
    val content = when {
        selected -> tintContent ?: themedOnPrimaryColor()
        else -> MaterialTheme.colorScheme.onSurface
    }
    val labelStyle = MaterialTheme.typography.labelLarge.copy(
        fontSize = MaterialTheme.typography.labelLarge.fontSize * scale,
        lineHeight = MaterialTheme.typography.labelLarge.fontSize * scale * 1.1f,
    )
    // Tall enough for two label lines.
    val labelTwoLines = with(LocalDensity.current) { (labelStyle.lineHeight * 2).toDp() }
    // With a 14sp label at scale 1, two lines are 30.8sp; at font scale 1 that is 38.8dp with
    // padding, so 44dp wins.
    val height = maxOf(44.dp * scale, labelTwoLines + 8.dp * scale)
    key(selected) {
        Surface(
            selected = selected,
            onClick = onClick,
            modifier = Modifier.width(width).height(height),
            shape = RoundedCornerShape(8.dp * scale),
            color = container,
            border = if (selected) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Colour mark, toned for dark surfaces and very light colours.
                if (!selected && tintFill != null) {
                    val strip = MaterialTheme.colorScheme.surface
                    // On a dark surface the mark is toned by categoryMarkTone. On a light one, a
                    // fill lighter than 0.8 luminance gives way to the text colour so the dot
                    // stays visible.
                    val markTone = if (strip.luminance() < 0.5f) categoryMarkTone(tintFill, tintContent ?: tintFill, strip) else if (tintFill.luminance() > 0.8f) tintContent ?: tintFill else tintFill
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(4.dp * scale)
                            .size(8.dp * scale)
                            .background(markTone, CircleShape),
                    )
                }
                Text(
                    text = name,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 4.dp * scale),
                    color = content,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = GROUP_NAME_MAX_LINES,
                    style = labelStyle.copy(
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    ),
                )
            }
        }
    }
}

/** A large group tile: an icon (or the name's letter) in the top corner and the name at the
 *  bottom. [frame] decides whether the group's colour shows as the border or as a bottom band. */
@Composable
internal fun LargeGroupTile(
    name: String,
    icon: String?,
    selected: Boolean,
    accent: SettingsManager.ProductItemColor?,
    frame: CategoryTileFrame,
    width: Dp,
    onClick: () -> Unit,
    scale: Float = 1f,
    metrics: LargeTileMetrics = LargeTileMetrics.TABLET,
) {
    val surface = MaterialTheme.colorScheme.surface
    val tint = accent?.backgroundColor?.let { Color(it) }
    val tintContent = accent?.textColor?.let { Color(it) }
    val mark = tint?.let { categoryMarkTone(it, tintContent ?: it, surface) }
    val container = when {
        selected -> tint ?: themedPrimaryColor()
        else -> surface
    }
    val content = when {
        selected -> tintContent ?: themedOnPrimaryColor()
        else -> MaterialTheme.colorScheme.onSurface
    }
    // A very light selected fill keeps a contrasting border. Other selected tiles drop the border,
    // and the CATEGORY frame shows the toned colour.
    val border = when {
        selected && tint != null && tint.luminance() > 0.8f -> tintContent ?: tint
        selected -> Color.Transparent
        frame == CategoryTileFrame.CATEGORY && mark != null -> mark
        else -> MaterialTheme.colorScheme.outline
    }
    val iconTint = if (selected) content.copy(alpha = 0.55f) else mark ?: MaterialTheme.colorScheme.onSurfaceVariant
    val labelStyle = MaterialTheme.typography.labelLarge.copy(
        fontSize = metrics.name * scale,
        fontWeight = FontWeight.Bold,
        lineHeight = metrics.name * scale * 1.25f,
    )
    key(selected) {
        val tileModifier = Modifier.width(width).height(metrics.height * scale)
        Surface(
            selected = selected,
            onClick = onClick,
            modifier = tileModifier,
            shape = RoundedCornerShape(12.dp * scale),
            color = container,
            shadowElevation = if (selected) 2.dp else 0.dp,
            border = BorderStroke(if (frame == CategoryTileFrame.BAND) 1.dp else 2.dp, border),
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = metrics.topPadding * scale, end = metrics.sidePadding * scale),
                ) {
                    // MenuIcons.vector returning null, or no icon key, falls back to the name's
                    // letter.
                    when (val vector = icon?.let { MenuIcons.vector(it) }) {
                        // No known icon: the name's letter instead.
                        null -> {
                            val letter = categoryTileLetter(name)
                            Text(
                                text = letter,
                                color = iconTint,
                                style = TextStyle(
                                    fontSize = metrics.letter * scale,
                                    fontWeight = FontWeight.ExtraBold,
                                    lineHeight = metrics.letter * scale,
                                ),
                            )
                        }

                        else -> Icon(vector, null, Modifier.size(metrics.icon * scale), iconTint)
                    }
                }
                Text(
                    text = name,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = metrics.sidePadding * scale, vertical = metrics.bottomPadding * scale),
                    color = content,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = GROUP_NAME_MAX_LINES,
                    style = labelStyle,
                )
                // The band shows only unselected; a selected tile is already filled with the
                // colour.
                if (!selected && frame == CategoryTileFrame.BAND && mark != null) Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(mark),
                )
            }
        }
    }
}

/** A thin scroll indicator drawn in the row's bottom gap, inside the side padding. */
private fun Modifier.groupRowScrollBar(state: LazyListState, sidePadding: Dp, gap: Dp): Modifier = composed {
    val track = MaterialTheme.colorScheme.outlineVariant
    val thumb = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
    drawWithContent {
        drawContent()
        val info = state.layoutInfo
        val total = info.totalItemsCount
        val visible = info.visibleItemsInfo.count {
            it.offset >= info.viewportStartOffset && it.offset + it.size <= info.viewportEndOffset
        }
        // No indicator when everything is visible. This also keeps total - visible above zero for
        // the division below.
        if (total == 0 || visible >= total) return@drawWithContent
        val start = sidePadding.toPx()
        val trackLength = size.width - start * 2f
        val thickness = gap.toPx() / 2f
        // Centred in the bottom vertical padding, which the later padding modifier adds inside the
        // drawn area.
        val y = size.height - gap.toPx() / 2f
        // Proportional thumb: 3 of 12 items visible gives a quarter of the track.
        val thumbLength = trackLength * visible / total
        // First index 9 of 12 with 3 visible gives 9 / 9 = 1, the thumb at the far end.
        val progress = (state.firstVisibleItemIndex.toFloat() / (total - visible)).coerceIn(0f, 1f)
        val thumbStart = start + (trackLength - thumbLength) * progress
        drawLine(track, Offset(start, y), Offset(start + trackLength, y), thickness, StrokeCap.Round)
        drawLine(thumb, Offset(thumbStart, y), Offset(thumbStart + thumbLength, y), thickness, StrokeCap.Round)
    }
}

@Composable
private fun SearchResultsLine(
    text: String,
    background: Color,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
) {
    Column(modifier = modifier.fillMaxWidth().background(background)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp * scale)
                .padding(horizontal = 12.dp * scale),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = AppIcons.search,
                contentDescription = null,
                modifier = Modifier.size(16.dp * scale),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Tablets get the larger label style.
            val baseStyle = if (isTabletScreen()) {
                MaterialTheme.typography.labelLarge
            } else {
                MaterialTheme.typography.labelMedium
            }
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp * scale, top = 6.dp * scale, bottom = 6.dp * scale),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.4.sp * scale,
                overflow = TextOverflow.Ellipsis,
                maxLines = GROUP_NAME_MAX_LINES,
                style = baseStyle.copy(
                    fontSize = baseStyle.fontSize * scale,
                    lineHeight = baseStyle.lineHeight * scale,
                ),
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/** Equal width of one of [columns] tiles across [rowWidth]. */
internal fun largeTileWidth(rowWidth: Dp, gap: Dp, columns: Int): Dp =
    (rowWidth - gap * (columns - 1).toFloat()) / columns.toFloat()
