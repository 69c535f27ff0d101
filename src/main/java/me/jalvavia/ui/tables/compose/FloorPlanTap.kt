/*
 * Maps a tap position to a table through hitAt, using the live view scale and offset, and passes
 * any table found to onTap.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import me.jalvavia.data.model.table.TableStatus

/** Tap → delegate to [onTap]. */
internal class FloorPlanTap(
    private val onTap: (TableStatus) -> Unit,
    private val placed: List<TableStatus>,
    private val viewScale: MutableState<Float>,
    private val viewOffset: MutableState<Offset>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // A tap on empty floor gives null, so onTap is not called.
        hitAt(placed, viewScale, viewOffset, offset)?.let { onTap(it) }
    }
}
