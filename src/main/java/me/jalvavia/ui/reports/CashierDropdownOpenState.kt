/*
 * Creates a fresh Compose boolean state for the cashier dropdown, starting closed (false).
 */
package me.jalvavia.ui.reports

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CashierDropdownOpenState : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(false)
}
