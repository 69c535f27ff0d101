/*
 * Callable object that opens a menu by setting the shared menuOpen state to true.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.MutableState

private class MenuOpenAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = true
    }
}
