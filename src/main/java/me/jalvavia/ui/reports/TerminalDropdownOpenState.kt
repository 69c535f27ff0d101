/*
 * Each call creates a new open flag for a dropdown that starts closed, as false.
 */
package me.jalvavia.ui.reports

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object TerminalDropdownOpenState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
