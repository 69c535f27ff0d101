/*
 * Wraps a shared full-screen flag in a no-argument callback; calling it writes false to that flag.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.MutableState

/** Leaves full-screen mode. */
internal class ClearFullScreenAction(private val fullScreen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Calling it when the flag is already false leaves the state as it is.
        fullScreen.value = false
    }
}
