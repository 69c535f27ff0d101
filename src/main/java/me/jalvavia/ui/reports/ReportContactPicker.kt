/*
 * Builds bottom-sheet pickers for report filters: a customer picker and a cashier picker each turn
 * their data into PickerRow lists and pass them to ReportPickerSheet. ReportPickerSheet draws the
 * shared layout: a search field, a grid of exclusively selectable rows with optional section
 * headers, and a footnote. Each wrapper owns the query text and forwards every edit to its caller,
 * so the shared sheet only renders the query it is given. The sheet reads the activity's visible
 * window frame through a global layout listener. It uses that frame to cap its height and to
 * detect the keyboard, and it switches to a compact layout in landscape while the keyboard is
 * open.
 */
package me.jalvavia.ui.reports

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalDensity
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.report.Cashier
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.AtlasTextField
import me.jalvavia.ui.common.SheetHeader
import me.jalvavia.ui.common.rememberKeyboardOpen
import me.jalvavia.util.NameOrder

/** Minimum landscape screen width (dp) for a two-column list. */
private const val TWO_COLUMN_MIN_WIDTH_DP = 600

/** Height of the drag handle `AtlasBottomSheet` draws above the content. */
private val SheetHandleHeight = 20.dp

/**
 * A typeable picker for the customer list. The type-ahead searches by name and PIB:
 * [loaded] is the locally loaded snapshot; once [results] is non-null those, sorted by name,
 * are shown instead. The footnote tells how many of the total are listed.
 */
@Composable
fun ReportContactPickerSheet(
    loaded: List<Contact>,
    loadedTotal: Int?,
    results: List<Contact>?,
    resultsTotal: Int?,
    searching: Boolean,
    selectedId: Int?,
    onSearch: (String) -> Unit,
    onPick: (Contact) -> Unit,
    onDismiss: () -> Unit,
) {
    // The query is kept with rememberSaveable so the typed text survives activity recreation,
    // since ReportPickerSheet holds no query state of its own.
    var query by rememberSaveable { mutableStateOf("") }
    // Any non-null results replaces the snapshot completely, even an empty list, which then shows
    // the empty-state text. Only results are re-sorted, and loaded keeps the order it was given
    // in.
    val shown =
        remember(loaded, results) {
            results?.sortedWith(NameOrder.by { it.name }) ?: loaded
        }
    // The footnote appears only when the visible list is shorter than its total. For example, with
    // no results, 50 loaded and loadedTotal 120, it reads "Prikazano 50 od 120 — …". A null total
    // counts as 0 and so never triggers it.
    val footnote =
        when {
            results == null && (loadedTotal ?: 0) > loaded.size ->
                "Prikazano ${loaded.size} od $loadedTotal — upišite naziv ili PIB za ostale"
            results != null && (resultsTotal ?: 0) > results.size ->
                "Prikazano ${results.size} od $resultsTotal — suzite pretragu"
            else -> null
        }
    // Blank identification numbers become null so that no empty second line is drawn. The row is
    // marked selected by comparing contact ids with selectedId.
    val rows =
        shown.map { c ->
            PickerRow(
                key = c.id,
                name = c.name,
                supporting = c.identificationNumber
                    ?.takeIf { it.isNotBlank() },
                selected = c.id == selectedId,
                onPick = { onPick(c) },
            )
        }
    // Each edit first updates the local query and then calls onSearch, so the caller receives
    // every keystroke and decides when to search.
    ReportPickerSheet(
        title = "Kupac",
        searchPlaceholder = "Pretraži po nazivu ili PIB-u",
        query = query,
        onQueryChange = { query = it; onSearch(it) },
        rows = rows,
        searching = searching,
        footnote = footnote,
        onDismiss = onDismiss,
    )
}

/**
 * Cashier picker, typeable over the whole cashier list. The [allLabel] row only shows while
 * the query is blank and routes through [onPick] with null; [matchCashiers] filters the rest.
 */
@Composable
fun ReportCashierPickerSheet(
    title: String,
    cashiers: List<Cashier>,
    allLabel: String,
    selectedId: Int?,
    /** Total cashier count — the footnote denominator. */
    loadedTotal: Int? = null,
    /** True while further pages of the list are still loading. */
    loadingMore: Boolean = false,
    /** Called with every query edit. */
    onQueryChange: (String) -> Unit = {},
    onPick: (Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // This query is local and saveable, just like in the customer picker, and it drives the
    // in-memory filtering below.
    var query by rememberSaveable { mutableStateOf("") }
    // The filter is recomputed only when the cashier list or the query changes, not on every
    // recomposition.
    val matched = remember(cashiers, query) { matchCashiers(cashiers, query) }
    // The "all" row uses the string key "all" while cashier rows use their ids. It counts as
    // selected when selectedId is null, and picking it passes null to onPick.
    val rows =
        buildList {
            // The "all" row only shows when not filtering.
            if (query.isBlank()) add(PickerRow("all", allLabel, null, selected = selectedId == null, onPick = { onPick(null) }))
            // Only matched cashiers become rows, and each one's selected flag comes from comparing
            // its id with selectedId.
            matched.forEach { cashier ->
                add(
                    PickerRow(
                        key = cashier.id,
                        name = cashier.displayName,
                        supporting = null,
                        selected = cashier.id == selectedId,
                        onPick = { onPick(cashier.id) },
                    ),
                )
            }
        }
    // The loadingMore flag is passed as searching so the spinner and the "Učitavanje…" empty text
    // appear while pages load. The footnote counts the full cashier list, not the matches, so it
    // does not shrink as the user filters.
    ReportPickerSheet(
        title = title,
        searchPlaceholder = "Pretraži po imenu",
        query = query,
        onQueryChange = { query = it; onQueryChange(it) },
        rows = rows,
        searching = loadingMore,
        footnote = cashierFootnote(cashiers.size, loadedTotal, loadingMore),
        onDismiss = onDismiss,
    )
}

/**
 * The cashier picker's containment cue: [listed] of [total] cashiers are shown. A null
 * [total] or a complete list keeps the footnote quiet.
 */
fun cashierFootnote(listed: Int, total: Int?, loadingMore: Boolean): String? =
    if (total != null && listed < total) {
        // For example, cashierFootnote(30, 45, true) appends the loading clause, while
        // cashierFootnote(30, 45, false) gives only "Prikazano 30 od 45".
        if (loadingMore) "Prikazano $listed od $total — učitavaju se ostali" else "Prikazano $listed od $total"
    } else {
        // This branch covers a null total or a list that already reaches the total, for example
        // listed 45 and total 45.
        null
    }

/** Lays out [rows], inserting a header wherever the section changes. */
private fun sheetEntries(rows: List<PickerRow>): List<SheetEntry> =
    buildList {
        // The variable prevSection tracks the section of the previous row. A header is added
        // before a row only when that row's non-null section differs from it, and the current
        // entry count is passed as the header's second argument, which differs for every header.
        // Rows with a null section reset the tracker. For example, sections A, A, null, A produce
        // a header before the first A and another before the last A.
        var prevSection: String? = null
        rows.forEach { row ->
            if (row.section != null && row.section != prevSection) add(SheetEntry.Header(row.section, size))
            prevSection = row.section
            add(SheetEntry.Item(row))
        }
    }

/**
 * Returns the activity window's visible height in dp together with a keyboard flag. It returns
 * null until the first measurement, and it stays null when no Activity can be found from the
 * context.
 */
@Composable
private fun rememberActivityVisibleFrame(): VisibleFrame? {
    val decorView: View? = LocalContext.current.findActivity()?.window?.decorView
    val density = LocalDensity.current
    var frame by remember { mutableStateOf<VisibleFrame?>(null) }
    // The effect is keyed on the decor view and the density, so the listener is re-registered when
    // either changes and stale dp conversions are avoided.
    DisposableEffect(decorView, density) {
        // Without an activity no listener is installed. The sheet then has no height cap and
        // relies only on rememberKeyboardOpen.
        if (decorView == null) return@DisposableEffect onDispose {}
        // A single Rect is reused by every layout callback to avoid allocating one per pass.
        val rect = Rect()
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            decorView.getWindowVisibleDisplayFrame(rect)
            // The root view's full height serves as the baseline for measuring how much the
            // keyboard covers.
            val root = decorView.rootView.height
            // A zero-height frame is ignored so the last good measurement stays in place. For the
            // keyboard check, a root of 2000 px with rect.bottom at 1200 px leaves 800 px
            // uncovered, which exceeds 300 px, so the keyboard counts as open.
            if (rect.height() > 0) {
                // The keyboard counts as open when it covers more than 15% of the root height.
                frame = VisibleFrame(
                    height = with(density) { rect.height().toDp() },
                    keyboardOpen = root > 0 && (root - rect.bottom) > root * 0.15f,
                )
            }
        }
        // The listener fires on every global layout pass, which includes the keyboard showing or
        // hiding.
        decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // The listener is invoked once right away so the frame is set before the next layout pass
        // happens.
        listener.onGlobalLayout()
        // The listener is removed on dispose so the view tree observer stops calling into a sheet
        // that has left composition.
        onDispose { decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }
    return frame
}

/**
 * Unwraps ContextWrapper layers until an Activity is found, and returns null if the chain ends
 * without one.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * The selectable-row list picker: a type-ahead field (when [searchPlaceholder] is non-null),
 * an exclusively-selecting group of tappable rows, and an optional containment [footnote].
 */
@Composable
fun ReportPickerSheet(
    title: String,
    searchPlaceholder: String?,
    query: String,
    onQueryChange: (String) -> Unit,
    rows: List<PickerRow>,
    searching: Boolean,
    footnote: String?,
    onDismiss: () -> Unit,
) {
    val config = LocalConfiguration.current
    // For example, a landscape screen 640dp wide gets two columns, while portrait orientation
    // always gets one column regardless of width.
    val landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Two columns only in landscape on wide screens.
    val columns = if (landscape && config.screenWidthDp >= TWO_COLUMN_MIN_WIDTH_DP) 2 else 1
    val frame = rememberActivityVisibleFrame()
    // The keyboard counts as open if either signal reports it. A null frame contributes false.
    val keyboardOpen = rememberKeyboardOpen() || frame?.keyboardOpen == true
    // Compact mode: landscape with the keyboard open drops the header and footnote and tightens spacing.
    val compact = landscape && keyboardOpen
    AtlasBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .navigationBarsPadding()
                    .imePadding()
                    // Bound the sheet to the visible frame minus the drag handle.
                    .then(
                        if (frame != null) {
                            // The cap is the visible height minus the drag handle, but never below
                            // 120dp. For example, a 300dp frame gives 280dp, and a 100dp frame
                            // would give 80dp, which is raised to 120dp.
                            Modifier.heightIn(
                                max = (frame.height - SheetHandleHeight).coerceAtLeast(120.dp),
                            )
                        } else {
                            Modifier
                        },
                    ),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
        ) {
            // The title and the close button are dropped in compact mode, and the sheet can still
            // be dismissed through onDismiss.
            if (!compact) {
                SheetHeader(title) { TextButton(onClick = onDismiss) { Text("Zatvori") } }
            }
            // A null placeholder removes the search field entirely.
            if (searchPlaceholder != null) {
                val keyboard = LocalSoftwareKeyboardController.current
                val focusManager = LocalFocusManager.current
                // The focus state gates the spinner so that it shows only while the field is
                // focused.
                var hasFocus by remember { mutableStateOf(false) }

                // The IME search action only hides the keyboard and clears focus, because the
                // query has already been sent on every edit. Clearing focus also hides the
                // spinner.
                AtlasTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.onFocusChanged { hasFocus = it.isFocused },
                    placeholder = searchPlaceholder,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        keyboard?.hide()
                        focusManager.clearFocus()
                    }),
                    footer = {},
                    trailing = {
                        if (searching && hasFocus) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        }
                    },
                )
            }
            // Entries are rebuilt from rows on every recomposition of the sheet.
            val entries = sheetEntries(rows)

            // Using weight with fill set to false lets the grid shrink to its content but give up
            // space when it is tall. This keeps the footnote visible, and the grid never grows
            // past 460dp. The selectableGroup modifier pairs with the rows' selectable modifier
            // for accessibility.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 460.dp)
                        .weight(1f, fill = false)
                        .selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // With no rows, a single cell spanning the full width shows loading text while
                // searching and the no-data text otherwise.
                if (rows.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Text(
                                if (searching) "Učitavanje…" else "Nema podataka.",
                                modifier = Modifier.padding(16.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                } else {
                    // Headers span the whole line so they sit above their rows in two-column mode.
                    // Headers are keyed by their own key and items by their row key.
                    items(
                        entries,
                        span =
                            { entry ->
                                GridItemSpan(if (entry is SheetEntry.Header) maxLineSpan else 1)
                            },
                        key =
                            { entry ->
                                when (entry) {
                                    is SheetEntry.Header -> entry.key
                                    is SheetEntry.Item -> entry.row.key
                                }
                            },
                    ) { entry ->
                        when (entry) {
                            is SheetEntry.Header -> SectionHeader(entry.label)
                            is SheetEntry.Item -> PickRow(entry.row, compact = compact)
                        }
                    }
                }
            }
            // The footnote is hidden in compact mode.
            if (!compact) {
                footnote?.let { note ->
                    Text(
                        text = note,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 10.dp),
                    )
                }
            }
            // The bottom spacer shrinks in compact mode to save vertical space.
            Spacer(Modifier.size(if (compact) 2.dp else 8.dp))
        }
    }
}

/**
 * Draws one selectable row. A selected row gets a 15% primary tint and a trailing check icon, and
 * its click calls row.onPick with the radio button role.
 */
@Composable
internal fun PickRow(row: PickerRow, compact: Boolean) {
    val scheme = MaterialTheme.colorScheme
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = if (compact) 44.dp else 52.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(if (row.selected) scheme.primary.copy(alpha = 0.15f) else Color.Transparent)
        .selectable(
            selected = row.selected,
            onClick = row.onPick,
            role = Role.RadioButton,
        )
        .padding(horizontal = 10.dp, vertical = if (compact) 6.dp else 6.dp)

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 12.dp),
    ) {
        // The leading icon is optional, and muted rows tint it with the form placeholder color.
        row.icon?.let { vector ->
            Icon(
                vector,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (row.muted) AtlasFormColors.placeholder else scheme.onSurfaceVariant,
            )
        }
        // In compact mode, the name and the supporting text share one line. Because the name's
        // weight does not fill, a short name keeps the supporting text right beside it, while a
        // long name is ellipsized.
        if (compact) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = row.name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (row.muted) scheme.onSurfaceVariant else scheme.onSurface,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                row.supporting?.let {
                    Text(
                        text = it,
                        color = scheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
        } else {
            // In the normal layout the supporting text sits under the name. The 20sp line height
            // is applied only when the row allows more than one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = row.name,
                    color = if (row.muted) scheme.onSurfaceVariant else scheme.onSurface,
                    fontSize = 15.sp,
                    lineHeight = if (row.maxLines > 1) 20.sp else TextUnit.Unspecified,
                    maxLines = row.maxLines,
                    overflow = TextOverflow.Ellipsis,
                )
                row.supporting?.let {
                    Text(text = it, color = scheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
                }
            }
        }
        // The check icon's content description gives screen readers the selected state alongside
        // the radio button role.
        if (row.selected) {
            Icon(
                AppIcons.check,
                contentDescription = "Izabrano",
                modifier = Modifier.size(20.dp),
                tint = scheme.primary,
            )
        }
    }
}

/**
 * Draws a single-line, ellipsized section label, padded to line up with the rows' 10dp inset.
 */
@Composable
internal fun SectionHeader(label: String) {
    Text(
        text = label,
        modifier = Modifier.fillMaxWidth().padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
