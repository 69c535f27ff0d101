package me.jalvavia.ui.reports

import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Saves the open rows as a plain list for state restoration. */
internal object OpenRowsToList : (SaverScope, SnapshotStateList<String>) -> List<String> {
    /**
     * Copies into a plain List so the saved value holds no snapshot state; scope is unused.
     */
    override fun invoke(scope: SaverScope, list: SnapshotStateList<String>): List<String> = ArrayList(list)
}
