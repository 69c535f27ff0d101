/*
 * Callable logout click handler that either asks for confirmation or logs out straight away.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SettingsHomePageLogoutClick(
    private val onLogout: () -> Unit,
    private val showLogoutConfirmDialog: State<Boolean>,
    private val confirmLogout: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // With confirmation on, only the dialog state is set and onLogout is not called here.
        if (showLogoutConfirmDialog.value) confirmLogout.value = true else onLogout()
        return
    }
}
