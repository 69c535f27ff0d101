package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.MutableState
import me.jalvavia.ui.sales.compose.SalesLook

/** Resolves the draft against [live] by keeping the local edits. */
internal class KeepMineAction(private val live: SalesLook, private val draft: MutableState<SalesLookDraft>) : () -> Unit {
    /**
     * Reassigning the whole draft lets Compose readers of it recompose with the resolved value.
     */
    override fun invoke() {
        draft.value = draft.value.keepMine(live)
    }
}
