package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state of the "add window" toggle: off. */
internal object AddWindowStateInitializer : () -> MutableState<Boolean> {
    /**
     * Each call creates a new independent state, so callers must keep one instance.
     */
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
