/*
 * On each invocation, opens the install-permission settings through InstallPermission, using the
 * stored activity.
 */
package me.jalvavia.ui.main.compose

import me.jalvavia.util.update.InstallPermission

internal class OpenInstallSettingsAction(
    private val activity: MainComposeActivity
) : () -> Unit {
    override fun invoke() {
        InstallPermission.openSettings(activity)
    }
}
