package me.jalvavia.ui.lezaljke

import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.util.NameOrder

/** One or more leading letters — the "row" a chair claims to be on. */
private val LEADING_LETTERS = Regex("^\\p{L}+")

/** The number a label puts after the row: "D5" → 5, "A 12" → 12. */
private val NUMBER_AFTER_LETTERS = Regex("^\\p{L}+[\\s-]*(\\d+)")

/** Order inside a row: by column, chairs without one last, then by label. */
private val IN_ROW_ORDER =
    compareBy<TableStatus, Int?>(nullsLast(naturalOrder())) { chairColumn(it) }
        .then(NameOrder.by { it.label })

/**
 * The key a chair is filed under: its trimmed [TableStatus.gridRow] in upper case where set,
 * else the leading letters of the label in upper case ("D5" → "D"), else `null`.
 */
fun chairRowKey(chair: TableStatus): String? {
    // A set gridRow wins over the label; a blank or whitespace-only gridRow falls through to the
    // label letters.
    chair.gridRow?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.uppercase() }
    return LEADING_LETTERS.find(chair.label.trim())?.value?.uppercase()
}

/** The chair's column: [TableStatus.gridCol] where set, else the number after the label's letters. */
fun chairColumn(chair: TableStatus): Int? {
    chair.gridCol?.let { return it }
    // toIntOrNull gives null for a digit run too long for Int, so such a label has no column.
    return NUMBER_AFTER_LETTERS.find(chair.label.trim())?.groupValues?.get(1)?.toIntOrNull()
}

/**
 * Groups chairs by [chairRowKey] (so upper- and lower-case labels share a row), sorts the rows by
 * key and the chairs inside each row by [IN_ROW_ORDER], then appends the chairs without a key
 * as one row sorted by label.
 */
fun chairRows(chairs: Collection<TableStatus>): List<ChairRow> {
    val grouped = chairs.groupBy(::chairRowKey)
    val named = grouped.entries
        .filter { it.key != null }
        .sortedWith { a, b -> NameOrder.compare(a.key!!, b.key!!) }
        .map { (key, chairs) -> ChairRow(key, chairs.sortedWith(IN_ROW_ORDER)) }
    // The keyless row is always last and is added only when some chair has no key.
    return named + grouped[null]?.sortedWith(NameOrder.by { it.label })
        ?.let { listOf(ChairRow(null, it)) }.orEmpty()
}

/**
 * What to show above a row, or `null` when nothing needs saying.
 *
 * Rows taken from [TableStatus.gridRow] read "Red <key>", rows from label letters show the bare key,
 * and the row without a key reads "Bez reda" when more than one row exists.
 */
fun chairRowTitle(row: ChairRow, rowCount: Int): String? = when {
    // One chair with a gridRow is enough, so a row mixing gridRow and label letters still reads
    // "Red".
    row.key != null && row.fromGridRow -> "Red ${row.key}"
    row.key != null -> row.key
    // A keyless row that is the only row gets no title.
    rowCount > 1 -> "Bez reda"
    else -> null
}

/** Free when unoccupied, mine when locked by [currentUserId], otherwise someone else's. */
fun chairState(chair: TableStatus, currentUserId: Int): ChairState =
    if (!chair.isOccupied) {
        // Checked before the lock, so an unoccupied chair counts as free whoever holds
        // lockedByUserId.
        ChairState.FREE
    } else if (chair.lockedByUserId == currentUserId) {
        ChairState.MINE
    } else {
        ChairState.OTHER
    }

fun chairCounts(chairs: Collection<TableStatus>, currentUserId: Int): ChairCounts {
    // States with no chairs are absent from the map, hence the zero defaults below.
    val counts = chairs.groupingBy { chairState(it, currentUserId) }.eachCount()
    return ChairCounts(
        counts[ChairState.FREE] ?: 0,
        counts[ChairState.MINE] ?: 0,
        counts[ChairState.OTHER] ?: 0,
    )
}

/** A one-line description of how the chairs were split into rows. */
fun chairRowsSummary(chairs: Collection<TableStatus>): String {
    val byGridRow = chairs.count { !it.gridRow.isNullOrBlank() }
    val withoutRow = chairs.count { chairRowKey(it) == null }
    // A chair with a non-blank gridRow always has a key, so the two counts never overlap.
    val byLabel = chairs.size - byGridRow - withoutRow
    return "${chairRows(chairs).size} rows: $byGridRow chairs by grid row, $byLabel" +
        " by label letters (no grid row), $withoutRow without a row"
}
