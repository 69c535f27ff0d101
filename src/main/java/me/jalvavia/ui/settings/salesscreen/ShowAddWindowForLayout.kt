package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.MutableState

/** Shows the add-window state only when the Layout section is selected. */
internal class ShowAddWindowForLayout(private val showAddWindow: MutableState<Boolean>) : (EditorSection) -> Unit {
    override fun invoke(s: EditorSection) {
        // Any section other than LAYOUT sets the flag false and hides the window.
        showAddWindow.value = (s == EditorSection.LAYOUT)
    }
}
