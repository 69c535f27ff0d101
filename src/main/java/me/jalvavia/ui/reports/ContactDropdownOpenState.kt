/*
 * Creates a new Compose boolean state for the contact dropdown, initially false (closed).
 */
package me.jalvavia.ui.reports

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ContactDropdownOpenState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
