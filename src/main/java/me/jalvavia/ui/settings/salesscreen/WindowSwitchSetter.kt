package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.MutableState

/** Sets the "add window" toggle from the window switch. */
internal class WindowSwitchSetter(private val showAddWindow: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        // Copies the switch value as given, whatever editor section is selected.
        showAddWindow.value = visible
    }
}
