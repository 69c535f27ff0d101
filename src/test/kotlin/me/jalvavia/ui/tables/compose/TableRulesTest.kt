package me.jalvavia.ui.tables.compose

import androidx.compose.ui.graphics.Color
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.ui.tables.compose.TablesViewModel.TransferMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the tables board rests on: tile colours by lock state and which tables a transfer may pick. */
class TableRulesTest {

    private fun table(id: Int, orders: Int = 0, lockedBy: Int? = null) =
        TableStatus(id = id, sectionId = 1, label = "S$id", orderCount = orders, lockedByUserId = lockedBy)

    @Test
    fun tileColoursFollowTheLockState() {
        val taken = tableTileColors(lockedByMe = false, lockedByOther = true, isTransferSource = false, manualHex = "#D1FAE5", surfaceColor = Color.White)
        assertEquals(OTHER_FILL, taken.fill)

        val free = tableTileColors(lockedByMe = false, lockedByOther = false, isTransferSource = false, manualHex = "#D1FAE5", surfaceColor = Color.White)
        assertEquals(Color(0xFFD1FAE5), free.fill)
        assertEquals(FREE_FILL, free.rim)
        assertEquals(Color.Black, free.text)

        val mine = tableTileColors(lockedByMe = true, lockedByOther = false, isTransferSource = false, manualHex = "#12", surfaceColor = Color.White)
        assertEquals(MINE_FILL, mine.fill)
        assertEquals(Color.White, mine.text)
        assertEquals(NORMAL_RIM, mine.rimWidth)

        val source = tableTileColors(lockedByMe = true, lockedByOther = false, isTransferSource = true, manualHex = null, surfaceColor = Color.Black)
        assertEquals(Color.White, source.rim)
        assertTrue(source.rimWidth > NORMAL_RIM)
    }

    @Test
    fun aTransferPicksSourcesWithOrdersAndFreeTargets() {
        val mine = table(1, orders = 2, lockedBy = 7)
        val others = table(2, orders = 1, lockedBy = 8)
        val empty = table(3)
        val tables = listOf(mine, others, empty)

        assertEquals(listOf(1), tables.filter { canPickInTransfer(it, TransferMode.TableTransferSourcePicking(), 7) }.map { it.id })
        val target = TransferMode.TableTransferTargetPicking(fromTableId = 1, fromLabel = "S1")
        assertEquals(listOf(3), tables.filter { canPickInTransfer(it, target, 7) }.map { it.id })
        assertFalse(dimmedInTransfer(mine, target, 7))
        assertTrue(dimmedInTransfer(others, target, 7))

        assertTrue(transferDeadEnd(listOf(mine, others), target, 7))
        assertFalse(transferDeadEnd(emptyList(), target, 7))
        assertFalse(transferDeadEnd(tables, TransferMode.None, 7))
    }
}
