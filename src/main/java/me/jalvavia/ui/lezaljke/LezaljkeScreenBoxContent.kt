/*
 * Renders the body of a chair-rental board inside a BoxWithConstraints: an optional section
 * switcher, a search bar, a thin progress strip, and then exactly one body state (skeleton, error,
 * empty message, or legend plus chair grid). State handles are read during composition, so changes
 * to them recompose this content. On tablet, a tile size is derived from the measured width, and
 * the resulting board width also sizes the search bar and the legend so all three line up. Chair
 * taps only write into occupiedTarget or rentTarget, and whatever observes those states acts on
 * them.
 */
package me.jalvavia.ui.lezaljke

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import me.jalvavia.data.model.table.Section
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasLinearProgress
import me.jalvavia.ui.common.ListEmptyState
import me.jalvavia.ui.common.ListErrorState
import me.jalvavia.ui.common.ListSearchBar
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.SectionCount
import me.jalvavia.ui.common.SectionSwitcher
import me.jalvavia.ui.common.AtlasListMaxWidth
import me.jalvavia.ui.common.noResultsTitle

/**
 * Implements the composable function type, so an instance can be passed wherever a
 * BoxWithConstraintsScope content lambda is expected. Plain parameters such as sectionChairs,
 * rows, tablet and widestRow are fixed when the instance is built. Only the State parameters
 * change between recompositions, so fresh plain data needs a new instance.
 */
internal class LezaljkeScreenBoxContent(
    private val tablet: Boolean,
    private val widestRow: Int,
    private val retry: () -> Unit,
    private val sectionChairs: List<TableStatus>,
    private val currentUserId: Int,
    private val sectionHasCanopy: Boolean,
    private val sections: State<List<Section>>,
    private val chairs: State<Map<Int, TableStatus>>,
    private val selectedSectionId: State<Int?>,
    private val viewModel: LezaljkeViewModel,
    private val chairsLoaded: State<Boolean>,
    private val searchQuery: State<String>,
    private val opInFlight: State<Boolean>,
    private val isRefreshing: State<Boolean>,
    private val receiptsPrinting: State<Int>,
    private val isLoading: State<Boolean>,
    private val error: State<String?>,
    private val chairsError: State<String?>,
    private val rows: List<ChairRow>,
    private val occupiedTarget: MutableState<TableStatus?>,
    private val rentTarget: MutableState<TableStatus?>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        // apply exposes the scope's constraints, which hold the measured maximum width in pixels.
        scope.apply {
            val density = LocalDensity.current
            val tileMin = chairTileMin()
            // Tablet: derive one tile size from the usable width and pin every chair
            // to it. Phone computes no cells here.
            val tabletCells = if (tablet) {
                // maxWidth is read outside remember so it can serve as a key, which makes the
                // cells be recomputed whenever the available width changes.
                val maxWidth = constraints.maxWidth
                // The width handed over is the box width minus a BOARD_GUTTER on each side,
                // matching the grid's start and end contentPadding below. For example, a 1200 px
                // box with a 24 px gutter leaves 1152 px for tiles and gaps. The tablet maximum is
                // never below tileMin because of maxOf.
                remember(maxWidth, density, tileMin, widestRow) {
                    tabletChairCells(
                        constraints.maxWidth -
                            with(density) { BOARD_GUTTER.roundToPx() } * 2,
                        with(density) { CHAIR_GAP.roundToPx() },
                        with(density) { tileMin.toPx() },
                        with(density) { maxOf(tileMin, TABLET_CHAIR_SIZE).toPx() },
                        widestRow,
                    )
                }
            } else {
                // On phone the cells stay null, so tabletBoard also becomes null and
                // tabletLargeText falls back to false.
                null
            }
            // Total width of the tablet chair board — drives the search bar and the
            // legend so those bars match the board instead of the full screen.
            val tabletBoard = tabletCells?.let {
                // The gap and the AtlasListMaxWidth cap go in as pixels. tabletBoardColumn returns
                // a pixel width, which is converted back to Dp for the modifiers and the legend
                // padding.
                val boardGap  = with(density) { CHAIR_GAP.roundToPx() }
                val boardCap  = with(density) { AtlasListMaxWidth.roundToPx() }
                with(density) { tabletBoardColumn(it, boardGap, boardCap).toDp() }
            }
            // The decision is based on the first cell's size only, and an empty cell list counts
            // as 0f. The outer elvis covers the phone case, where there are no cells.
            val tabletLargeText = tabletCells?.let {
                tabletChairLargeText(
                    it.firstOrNull()?.toFloat() ?: 0f,
                    with(density) { tileMin.toPx() },
                )
            } ?: false

            Column(Modifier.fillMaxSize()) {
                // Section switcher — only when there is more than one section.
                if (sections.value.size > 1) {
                    // When no section is selected, the filter matches nothing. The count badge is
                    // then left out, just as it is before chairs have loaded.
                    val activeSectionId = selectedSectionId.value
                    val activeSectionChairs = chairs.value.values
                        .filter { activeSectionId != null && it.sectionId == activeSectionId }
                    // onSelect ignores null selections, so the view model is only told about a
                    // concrete section id.
                    SectionSwitcher(
                        options = sections.value.map {
                            OptionItem(
                                it.id,
                                it.name,
                            )
                        },
                        selected = activeSectionId,
                        onSelect = { it?.let(viewModel::selectSection) },
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 2.dp),
                        count = if (chairsLoaded.value && activeSectionChairs.isNotEmpty())
                            SectionCount(
                                taken = activeSectionChairs.count { it.isOccupied },
                                total = activeSectionChairs.size,
                            ) else null,
                    )
                }
                // Search bar — shown whenever there is at least one section.
                val searchBarContentPadding = tabletBoard?.let {
                    // The search bar column is the board width plus LIST_SEARCH_SIDE on each side.
                    // On phone the bar gets a bare Modifier.
                    inBoardColumn(Modifier, it + LIST_SEARCH_SIDE * 2)
                } ?: Modifier
                if (sections.value.isNotEmpty()) {
                    val currentQuery  = searchQuery.value
                    ListSearchBar(
                        query         = currentQuery,
                        onQueryChange = viewModel::setSearchQuery,
                        placeholder   = "Pretraži ležaljke…",
                        // Search bar aligns to the tablet chair-board column so it
                        // reads like a loupe inside the board, not a screen-wide bar.
                        modifier      = searchBarContentPadding,
                    )
                }
                // The strip always takes a fixed 4 dp, so showing or hiding the progress bar never
                // shifts the content below it.
                Box(
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // receiptsPrinting is a count, so any number of pending receipts above zero
                    // keeps the bar visible.
                    if (opInFlight.value || isRefreshing.value || receiptsPrinting.value > 0) {
                        AtlasLinearProgress(modifier = Modifier.fillMaxWidth())
                    }
                }
                when {
                    // The branches are tested in order and the first match wins. A load in
                    // progress hides every error. The general error shows only when no sections
                    // exist. chairsError is checked before chairsLoaded so that a failed chair
                    // load is not masked by the skeleton.
                    isLoading.value -> {
                        BoardSkeleton()
                    }
                    // If sections exist while error is set, this branch is skipped and the
                    // sections stay usable.
                    error.value != null && sections.value.isEmpty() -> {
                        ListErrorState("Ležaljke nisu učitane", error.value, retry)
                    }
                    sections.value.isEmpty() -> {
                        ListEmptyState(
                            icon    = AppIcons.lezaljke,
                            title   = "Nema ležaljki",
                            message = "Nema sekcija ležaljki za ovu poslovnu jedinicu.",
                        )
                    }
                    chairsError.value != null -> {
                        ListErrorState("Ležaljke nisu učitane", chairsError.value, retry)
                    }
                    !chairsLoaded.value -> {
                        BoardSkeleton()
                    }
                    // An empty section under a non-blank query is treated as "no search results".
                    // The next branch then means the section truly has no chairs.
                    sectionChairs.isEmpty() && searchQuery.value.isNotBlank() -> {
                        ListEmptyState(
                            icon  = AppIcons.noResults,
                            title = noResultsTitle(searchQuery.value),
                        )
                    }
                    // This branch is reached only with a blank query, so the section itself
                    // contains no chairs.
                    sectionChairs.isEmpty() -> {
                        ListEmptyState(
                            icon  = AppIcons.lezaljke,
                            title = "Nema ležaljki u ovoj sekciji.",
                        )
                    }
                    else -> {
                        // Fixed legend with tally.
                        ChairLegend(
                            counts = chairCounts(sectionChairs, currentUserId),
                            sectionHasCanopy = sectionHasCanopy,
                            contentPadding = tabletBoard,
                        )

                        // Chair grid — rows of variable width share one uniform tile
                        // size, sized for the widest row.
                        val cells: GridCells = remember(
                            tileMin,
                            widestRow,
                            tablet,
                        ) {
                            // Rows of different widths share one column spec sized for widestRow,
                            // so tiles keep the same size from row to row. The key set does not
                            // include the width.
                            if (tablet) {
                                // Tablet tiles are at least the tablet chair size tall.
                                TabletChairColumns(
                                    min = tileMin,
                                    max = maxOf(tileMin, TABLET_CHAIR_SIZE),
                                    widestRow = widestRow,
                                )
                            } else {
                                // Phone tiles may grow up to twice tileMin.
                                ChairColumns(
                                    min = tileMin,
                                    max = tileMin * 2,
                                    // Sized once for the worst-case row so every row matches it.
                                    widestRow = widestRow,
                                )
                            }
                        }

                        // The grid's horizontal padding repeats the gutter that was subtracted
                        // when the tablet cells were computed, so the computed tiles fit the space
                        // left between the gutters.
                        LazyVerticalGrid(
                            columns = cells,
                            contentPadding =
                                PaddingValues(
                                    start = BOARD_GUTTER,
                                    end = BOARD_GUTTER,
                                    top = 2.dp,
                                    bottom = 16.dp,
                                ),
                            // Tablet centres the fixed-width chairs; phone keeps them
                            // start-aligned with the gap between them.
                            horizontalArrangement =
                                if (tablet) {
                                    // Centring places any width left over from the fixed tablet
                                    // tiles equally on both sides.
                                    Arrangement.spacedBy(CHAIR_GAP, Alignment.CenterHorizontally)
                                } else {
                                    // Without an alignment, phone rows pack from the start edge
                                    // with CHAIR_GAP between tiles.
                                    Arrangement.spacedBy(CHAIR_GAP)
                                },
                            verticalArrangement = Arrangement.spacedBy(CHAIR_GAP),
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            // The grid is filled from the row structure, not from sectionChairs.
                            // opInFlight goes in as a plain Boolean read here, so a change to it
                            // recomposes this call. A tap on an occupied chair and a tap on a free
                            // chair write into separate targets.
                            chairGridContent(
                                chairs = rows,
                                currentUserId = currentUserId,
                                opInFlight = opInFlight.value,
                                onOccupiedTap = { occupiedTarget.value = it },
                                onTapFree = { rentTarget.value = it },
                                largeText = tabletLargeText,
                            )
                        }
                    }
                }
            }
        }
    }
}
