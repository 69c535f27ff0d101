/*
 * Turns a plain string list into a SnapshotStateList that Compose observes, reversing what
 * OpenRowsToList saves.
 */
package me.jalvavia.ui.reports

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList

internal object OpenRowsFromList : (List<String>) -> SnapshotStateList<String> {
    override fun invoke(list: List<String>) = list.toMutableStateList()
}
