package me.jalvavia.ui.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import me.jalvavia.data.model.Terminal
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.util.NameOrder
import me.jalvavia.util.searchFold
import me.jalvavia.util.searchFoldMatches

/** Marks a soft-deleted terminal in the picker label so it reads apart from active ones. */
const val DELETED_MARK = "obrisan"

/**
 * The [Terminal.inactiveReason] of a soft-deleted terminal. Such a terminal is tagged with
 * [DELETED_MARK] in the report-terminal picker instead of being filtered out.
 */
const val DELETED_REASON = "deleted"

/** Group-header label for terminals pinned to no warehouse. */
private const val NO_WAREHOUSE = "Ostalo"

/** Label fallback for terminals carrying no fiscal code. */
private const val NO_FISCAL_CODE = "Bez fiskalnog koda"

/** Note on a Fly/Kitchen terminal that uses the ENU of its main terminal. */
const val ON_MAIN_ENU = "Koristi ENU glavnog terminala"

/**
 * Report-terminal picker.
 *
 * The list is grouped by warehouse, and each row shows the terminal label, tagged:
 * - "(Trenutni)" on the signed-in terminal,
 * - "(Glavni)" on the main terminal,
 * - "(Fly)" on the fly terminal,
 * - "(Kuhinja)" on the kitchen terminal.
 *
 * More than 20 terminals adds the search field, and the "all" row appears only while the
 * query is empty.
 *
 * @param terminals terminals offered for selection
 * @param allLabel label of the "all" option
 * @param selectedId currently selected terminal id, or null for "all"
 * @param currentTerminalId the signed-in terminal's id, tagged "(Trenutni)"
 * @param offerDevice when true, the current device row is offered even when [terminals] is
 *   non-empty
 * @param onPick null = all; otherwise the picked terminal id
 */
@Composable
fun ReportTerminalPickerSheet(
    title: String,
    terminals: List<Terminal>,
    allLabel: String,
    selectedId: Int?,
    currentTerminalId: Int,
    onPick: (Int?) -> Unit,
    onDismiss: () -> Unit,
    offerDevice: Boolean = false,
) {
    // rememberSaveable keeps the typed query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // The grouping is rebuilt only when the terminal list or the signed-in id changes, not on each
    // keystroke.
    val groups = remember(terminals, currentTerminalId) {
        groupTerminals(terminals, currentTerminalId)
    }
    // Above 20 terminals the search field appears. At 20 or fewer the rows get an empty query, so
    // a query kept from earlier filters nothing and the "all" row stays.
    val searchable = terminals.size > 20
    ReportPickerSheet(
        title = title,
        searchPlaceholder = if (searchable) "Pretraži terminale" else null,
        query = query,
        onQueryChange = { query = it },
        rows = terminalPickerRows(
            groups = groups,
            allLabel = allLabel,
            selectedId = selectedId,
            currentTerminalId = currentTerminalId,
            query = if (searchable) query else "",
            onPick = onPick,
            offerDevice = offerDevice,
        ),
        false,
        null,
        onDismiss = onDismiss,
    )
}

/**
 * The picker rows: the "all" row (only while the query is empty), a row for each selected or
 * current-device id the groups cannot place, then the matching terminals of each warehouse
 * group, each row carrying its group label.
 */
fun terminalPickerRows(
    groups: List<TerminalGroup>,
    allLabel: String,
    selectedId: Int?,
    currentTerminalId: Int,
    query: String,
    onPick: (Int?) -> Unit,
    offerDevice: Boolean = false,
): List<PickerRow> {
    // The folded, trimmed query only decides whether filtering applies. A whitespace-only query
    // counts as empty, so every row shows. Matching itself passes the raw query to
    // searchFoldMatches.
    val q = searchFold(query.trim())
    val groupsAllOptions = groups.flatMap { it.options }
    // Ids are collected across all groups, so an id listed in any warehouse never gets a separate
    // unlisted row.
    val knownIds = groupsAllOptions.map { it.id }.toSet()
    // The current device gets its own row when the groups are empty, or when the caller
    // explicitly wants the device offered (offerDevice).
    val deviceUnlisted = if (currentTerminalId <= 0 || (groupsAllOptions.isNotEmpty() && !offerDevice)) null else currentTerminalId
    // distinct() keeps one row when the selected id is also the unlisted device. For example,
    // selection 7 on device 7 with 7 absent from the groups gives a single "Terminal #7
    // (Trenutni)" row.
    val unlisted: List<Int> = listOfNotNull(selectedId, deviceUnlisted)
        .filter { it !in knownIds }
        .distinct()
    // Row order is fixed: "all", then unlisted ids, then the groups in the order groupTerminals
    // returns.
    return buildList {
        if (q.isEmpty()) {
            add(
                PickerRow(
                    key = "all",
                    name = allLabel,
                    supporting = null,
                    selected = selectedId == null,
                    icon = AppIcons.layers,
                    onPick = { onPick(null) },
                ),
            )
        }
        // An id the groups cannot place still gets a row, so it stays selectable.
        unlisted.forEach { id ->
            val label = unlistedTerminalLabel(id, currentTerminalId)
            // An unlisted row is searched by its "Terminal #id" text, since it has no terminal
            // data.
            if (q.isEmpty() || searchFoldMatches(label, query)) {
                add(
                    PickerRow(
                        key = "unlisted-$id",
                        name = label,
                        supporting = null,
                        selected = selectedId == id,
                        icon = terminalIcon(null),
                        onPick = { onPick(id) },
                    ),
                )
            }
        }
        groups.forEach { group ->
            val matching = group.options.filter {
                // Matching the warehouse-bearing label as well as the name lets a warehouse name
                // find every terminal in that warehouse.
                q.isEmpty() || searchFoldMatches(it.label, query) || searchFoldMatches(it.name, query)
            }
            // A group with no matches adds no rows. The group shows only as the section label on
            // each of its rows.
            matching.forEach { terminal ->
                add(
                    PickerRow(
                        key = terminal.id,
                        name = keptTogether(terminal.name),
                        supporting = terminal.note,
                        selected = selectedId != null && terminal.id == selectedId,
                        icon = terminalIcon(terminal.platformType),
                        section = group.label,
                        maxLines = 2,
                        // Deleted terminals render muted.
                        muted = terminal.deleted,
                        onPick = { onPick(terminal.id) },
                    ),
                )
            }
        }
    }
}

/**
 * The terminal field value for a [selectedId]: the terminal's label without its warehouse.
 * Null for "all". A selected id the list cannot place reads "Terminal #id".
 */
fun terminalFieldLabel(
    terminals: List<Terminal>,
    selectedId: Int?,
    currentTerminalId: Int,
): String? {
    selectedId ?: return null
    // A listed terminal reads without its warehouse but keeps its tags, including the deleted mark
    // from isSoftDeleted.
    terminals.find { it.id == selectedId }?.let { return terminalOptionLabel(it, currentTerminalId, withWarehouse = false) }
    return unlistedTerminalLabel(selectedId, currentTerminalId)
}

/**
 * The "Terminal #id" reading for an id the terminal list cannot place, marked "(Trenutni)"
 * on the signed-in device.
 */
private fun unlistedTerminalLabel(id: Int, currentTerminalId: Int): String =
    "Terminal #$id" + if (id == currentTerminalId) " (Trenutni)" else ""

/**
 * The selected terminal id that the state's terminal list cannot place; null for "all" or
 * for a selection the list covers.
 */
internal fun ReportsUiState.unlistedTerminalId(): Int? {
    val id = selectedTerminalId ?: return null
    // A selection the list covers yields null, the same as "all".
    return if (terminals.any { it.id == id }) null else id
}

/**
 * Whether the terminal field is shown: only for report types that take a terminal, and only
 * when there are terminals, a selected terminal, or a terminal was chosen.
 */
fun ReportsUiState.showsTerminalField(): Boolean =
    selectedReportType?.takesTerminal() == true &&
        (terminals.isNotEmpty() || selectedTerminalId != null || terminalChosen)

/**
 * Icon for a terminal row: "capacitor" reads as a smartphone, "web" as web, anything else
 * (null included) as the generic terminal.
 */
fun terminalIcon(platformType: String?): ImageVector = when (platformType) {
    "capacitor" -> AppIcons.smartphone
    "web" -> AppIcons.web
    else -> AppIcons.terminal
}

/** The warehouse name the terminal is pinned to, or null when it has none or it is blank. */
private fun Terminal.warehouseName(): String? =
    warehouse?.name?.takeIf { it.isNotBlank() }

/**
 * The label for a terminal picker option: the fiscal code (or "Bez fiskalnog koda"), the
 * warehouse name when [withWarehouse], then the tags in parentheses in a fixed order —
 * Trenutni, Glavni, Fly, Kuhinja, and [DELETED_MARK] when [deleted].
 */
fun terminalOptionLabel(
    terminal: Terminal,
    currentTerminalId: Int,
    withWarehouse: Boolean = true,
    deleted: Boolean = terminal.isSoftDeleted(),
): String {
    // A blank fiscal code reads "Bez fiskalnog koda", and a blank warehouse name is dropped. The
    // code is not trimmed here, unlike in sharedEnuCode. Example: "X1 · Main (Trenutni, Glavni)".
    val base = listOfNotNull(
        terminal.fiscalCode?.takeUnless { it.isBlank() } ?: NO_FISCAL_CODE,
        terminal.warehouseName()?.takeIf { withWarehouse },
    ).joinToString(" · ")
    val tags = buildList {
        if (terminal.id == currentTerminalId) add("Trenutni")
        // The flags are nullable, so a null flag counts as false.
        if (terminal.isMainTerminal == true) add("Glavni")
        if (terminal.isFlyTerminal == true) add("Fly")
        if (terminal.isKitchenTerminal == true) add("Kuhinja")
        if (deleted) add(DELETED_MARK)
    }
    return if (tags.isEmpty()) base else "$base (${tags.joinToString(", ")})"
}

/** Keeps a terminal label's tags together: no line break inside "(…)" or before it. */
internal fun keptTogether(label: String): String =
    label.replace(Regex("(\\S) (\\()"), KeptTogetherJoin).replace(Regex("\\([^)]*\\)"), KeptTogetherSpaces)

/** Whether the terminal's inactive reason is [DELETED_REASON]. */
fun Terminal.isSoftDeleted(): Boolean =
    isSoftDeletedReason(inactiveReason)

/** Whether [reason] is [DELETED_REASON]. */
fun isSoftDeletedReason(reason: String?): Boolean =
    reason == DELETED_REASON

/**
 * Group the terminal picker options by warehouse: groups ordered by warehouse name, with the
 * warehouse-less group ("Ostalo") last; options ordered active first, main terminals ahead,
 * then by label. [isDeleted] decides which rows carry [DELETED_MARK].
 */
fun groupTerminals(
    terminals: List<Terminal>,
    currentTerminalId: Int,
    isDeleted: (Terminal) -> Boolean = Terminal::isSoftDeleted,
): List<TerminalGroup> {
    // warehouseName turns blank names into null, so blank-named warehouses join the "Ostalo"
    // group. Warehouses with equal names share one group.
    val byWarehouse = terminals.groupBy { it.warehouseName() }
    // Named warehouses sorted by name, the warehouse-less group last.
    val sortedNames: List<String?> = byWarehouse.keys.filterNotNull().sortedWith(NameOrder)
    // The null key is appended after the sort so that "Ostalo" is always last.
    val names = if (byWarehouse.containsKey(null)) sortedNames + null else sortedNames
    // Shared-ENU notes are built once over all terminals, not per warehouse.
    val sharedNotes = sharedEnuNotes(terminals, isDeleted)
    return names.map { name ->
        val options = byWarehouse[name].orEmpty()
            .map { t ->
                val deleted = isDeleted(t)
                // The label with the warehouse drives sorting and search, and the name without it
                // is the text shown on the row.
                TerminalOption(
                    id = t.id,
                    label = terminalOptionLabel(t, currentTerminalId, withWarehouse = true, deleted = deleted),
                    platformType = t.platformType,
                    isMain = t.isMainTerminal == true,
                    deleted = deleted,
                    name = terminalOptionLabel(t, currentTerminalId, withWarehouse = false, deleted = deleted),
                    note = sharedNotes[t.id],
                )
            }
            .sortedWith(
                // Deleted rows last, main terminals first, then by label.
                compareBy<TerminalOption> { it.deleted }
                    .thenByDescending { it.isMain }
                    .then(NameOrder.by { it.label }),
            )
        // Every key comes from groupBy, so no group is ever empty.
        TerminalGroup(name ?: NO_WAREHOUSE, options)
    }
}

/**
 * The shared-ENU notes for [terminals]: each Fly or Kitchen terminal (not itself main) whose
 * trimmed fiscal code matches a main terminal's carries [ON_MAIN_ENU], and each main terminal
 * carries the reverse note with the count of such terminals that are not deleted.
 */
fun sharedEnuNotes(
    terminals: List<Terminal>,
    isDeleted: (Terminal) -> Boolean = Terminal::isSoftDeleted,
): Map<Int, String> {
    val mains = terminals.filter { it.isMainTerminal == true }
    val mainCodes = mains.mapNotNull(::sharedEnuCode).toSet()
    // Without a main terminal that has a non-blank code, no terminal gets a note.
    if (mainCodes.isEmpty()) return emptyMap()
    // A terminal flagged main and also Fly or Kitchen counts as a main, never as a reuser.
    val reusers = terminals.filter { t ->
        t.isMainTerminal != true &&
            (t.isFlyTerminal == true || t.isKitchenTerminal == true) &&
            sharedEnuCode(t) in mainCodes
    }
    val out = HashMap<Int, String>()
    // A deleted reuser still shows its note but is left out of the main terminal's count.
    reusers.forEach { r -> out[r.id] = ON_MAIN_ENU }
    mains.forEach { main ->
        val shared = reusers.count {
            // Each main counts only the reusers on its own trimmed code. Mains sharing one code
            // each show the same count.
            sharedEnuCode(it) == sharedEnuCode(main) && !isDeleted(it)
        }
        // A main with only deleted reusers gets no note, although those reusers keep theirs.
        if (shared > 0) out[main.id] = mainSharesEnuNote(shared)
    }
    return out
}

/** A terminal's fiscal code for the shared-ENU notes, trimmed and null when empty. */
private fun sharedEnuCode(t: Terminal): String? = t.fiscalCode?.trim()?.takeIf(String::isNotEmpty)

/**
 * The main terminal's shared-ENU note: "jednim terminalom" for one, "terminalom" for counts
 * ending in 1 (except 11), "terminala" otherwise.
 */
fun mainSharesEnuNote(others: Int): String = when {
    others == 1 -> "Dijeli ENU sa još jednim terminalom"
    // 21 gives "21 terminalom", while 11 and 2 give "terminala". A count of zero is never passed
    // in, because zero counts are skipped earlier.
    others % 10 == 1 && others % 100 != 11 -> "Dijeli ENU sa još $others terminalom"
    else -> "Dijeli ENU sa još $others terminala"
}
