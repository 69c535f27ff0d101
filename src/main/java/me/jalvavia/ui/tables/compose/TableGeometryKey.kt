package me.jalvavia.ui.tables.compose

import me.jalvavia.data.model.table.TableStatus

/** Key part for one table: its id plus position and size, so a moved or resized table changes the key. */
internal object TableGeometryKey : (TableStatus) -> CharSequence {
    /**
     * The colons keep fields apart: id 1 at x 23 gives "1:23", while id 12 at x 3 gives "12:3".
     */
    override fun invoke(it: TableStatus): CharSequence =
        "${it.id}:${it.positionX}:${it.positionY}:${it.width}:${it.height}"
}
