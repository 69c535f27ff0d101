/*
 * Composable content for the system settings page, holding a single navigation row that opens the
 * company details destination through onNavigateTo.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import me.jalvavia.ui.common.AppIcons

internal class SystemPageNavContent(
    private val onNavigateTo: (SettingsDestination) -> Unit
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // This is the only row in the group, so no divider is drawn.
        SettingsNavRow(
            icon = AppIcons.company,
            title = "Podaci o firmi",
            subtitle = "Naziv, adresa, kompaktni ra\u010dun, poslovna jedinica",
            onClick = { onNavigateTo(SettingsDestination.COMPANY) },
        )
    }
}
