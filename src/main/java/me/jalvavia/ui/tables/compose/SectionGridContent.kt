/*
 * Builds the lazy-grid items for one section and shows them as table cards. Transfer mode and
 * ready counts are read from State holders both while composing and again inside each tap
 * callback, so a tap acts on the values current at that moment. Taps go to handleTap, together
 * with a callback that writes the picked table into userTransferTarget.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import me.jalvavia.data.model.table.TableStatus

/**
 * Grid content for one section of [TablesScreen]: one [TableCard] per table,
 * keyed by table id.
 */
internal class SectionGridContent(
    private val sectionTables: List<TableStatus>,
    private val dimmedIds: Set<Int>,
    private val tileSize: TableTileSize,
    private val currentUserId: Int,
    private val transferMode: State<TablesViewModel.TransferMode>,
    private val tableReadyCounts: State<Map<Int, Int>>,
    private val viewModel: TablesViewModel,
    private val onOpenTable: (TableStatus) -> Unit,
    private val userTransferTarget: MutableState<TableStatus?>,
) : (LazyGridScope) -> Unit {
    /**
     * Returns Unit through with, so an instance can be passed wherever grid content of type
     * LazyGridScope to Unit is expected.
     */
    override fun invoke(gridScope: LazyGridScope): Unit =
        with(gridScope) {
            // Keys come from table ids, so each id must appear only once in sectionTables or the
            // grid throws; the keys also let item state follow a table when the list reorders.
            items(
                count = sectionTables.size,
                key = { index -> sectionTables[index].id },
            ) { index ->
                val table = sectionTables[index]
                // True for the table that a table transfer is being started from
                val transferTargetPicking = transferMode.value
                    .let { it as? TablesViewModel.TransferMode.TableTransferTargetPicking }
                    ?.takeIf { it.fromTableId == table.id } != null
                // readyCount is read here for display and read again inside onClick, so a tap uses
                // the count current when it happens. A table missing from the map counts as 0.
                TableCard(
                    table = table,
                    currentUserId = currentUserId,
                    isSelectedAsTransferSource = transferTargetPicking,
                    dimmed = dimmedIds.contains(table.id),
                    readyCount = tableReadyCounts.value[table.id] ?: 0,
                    onClick = {
                        handleTap(
                            table = table,
                            transferMode = transferMode.value,
                            currentUserId = currentUserId,
                            readyCount = tableReadyCounts.value[table.id] ?: 0,
                            viewModel = viewModel,
                            onOpenTable = onOpenTable,
                            onPickUserTransfer = { target -> userTransferTarget.value = target },
                        )
                    },
                    heightScale = tileSize.heightScale,
                    text = tileSize.text,
                )
            }
        }
}
