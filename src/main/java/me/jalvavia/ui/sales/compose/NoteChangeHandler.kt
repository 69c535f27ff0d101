/*
 * Stores each new note text into the shared mutable state, replacing the old value.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

internal class NoteChangeHandler(
    private val note: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        note.value = value
    }
}
