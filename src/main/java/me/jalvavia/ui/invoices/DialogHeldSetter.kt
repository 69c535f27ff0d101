/*
 * Adapts the dialogHeld state into a (Boolean) -> Unit callback that overwrites its value on each
 * call.
 */
package me.jalvavia.ui.invoices

import androidx.compose.runtime.MutableState

/** Postavlja stanje `dialogHeld`. */
private class DialogHeldSetter(
    private val dialogHeld: MutableState<Boolean>,
): (Boolean) -> Unit { override fun invoke(held: Boolean) {
    dialogHeld.value = held
} }
