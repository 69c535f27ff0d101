package me.jalvavia.ui.sales.compose

import androidx.compose.runtime.MutableState

/** Records whether the note has been edited. */
internal class NoteEditedSetter(
    private val noteEdited: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Only stores the flag; nothing here checks the note text itself.
        noteEdited.value = it
    }
}
