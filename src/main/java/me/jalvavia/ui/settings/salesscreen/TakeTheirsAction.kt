package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.MutableState
import me.jalvavia.ui.sales.compose.SalesLook

/** Resolves the draft against [live] by taking the live look. */
internal class TakeTheirsAction(private val live: SalesLook, private val draft: MutableState<SalesLookDraft>) : () -> Unit {
    /**
     * Writes a new draft value built from the live look, replacing the old draft.
     */
    override fun invoke() {
        draft.value = draft.value.takeTheirs(live)
    }
}
