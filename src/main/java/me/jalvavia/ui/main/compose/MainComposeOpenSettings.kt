/*
 * A no-argument callable that, when invoked, hands the activity to InstallPermission.openSettings.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.update.InstallPermission

internal class MainComposeOpenSettings(
    private val activity: MainComposeActivity
) : () -> Unit {
    override fun invoke() {
        InstallPermission.openSettings(activity)
    }
}
