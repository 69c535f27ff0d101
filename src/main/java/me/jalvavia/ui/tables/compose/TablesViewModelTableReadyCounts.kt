package me.jalvavia.ui.tables.compose

import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.data.model.table.readyLineIds

/**
 * Table tile "gotovo" badge: per table, the number of its ready lines (from the table's own
 * `readyLineIds()`) whose ids are not in [readyLineIds], the set of lines already marked as seen.
 * Seen lines are not counted. Only tables with a positive count are kept in the result.
 */
internal fun tableReadyCounts(tables: Map<Int, TableStatus>, readyLineIds: Set<String>): Map<Int, Int> =
    tables.mapValues { (_, table) -> table.readyLineIds().count { it !in readyLineIds } }
        .filterValues { it > 0 }
