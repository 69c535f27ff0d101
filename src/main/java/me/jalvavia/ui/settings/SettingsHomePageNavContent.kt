/*
 * Composable column content for the settings home page: four navigation rows separated by
 * dividers, each handing its own destination to onNavigateTo when tapped. Reading tblEnabled
 * during composition means a change to that state recomposes this content and switches the sales
 * subtitle.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.ui.common.AppIcons

internal class SettingsHomePageNavContent(
    private val onNavigateTo: (SettingsDestination) -> Unit,
    private val tblEnabled: State<Boolean>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Rows render top to bottom as appearance, sales, print and system, so moving a call here
        // moves that row on the page.
        SettingsNavRow(
            icon = AppIcons.palette,
            title = "Izgled",
            subtitle = "Tema, boje, veli\u010dina teksta",
            onClick = { onNavigateTo(SettingsDestination.APPEARANCE) },
        )
        // Dividers sit only between rows, never after the last one.
        GroupDivider()
        SettingsNavRow(
            icon = AppIcons.cart,
            title = "Prodaja",
            // The kitchen entry is only listed when the table feature is enabled
            subtitle = if (tblEnabled.value) "Korpa, naplata, kuhinja, odjava" else "Korpa, naplata, odjava",
            onClick = { onNavigateTo(SettingsDestination.SALES) },
        )
        GroupDivider()
        SettingsNavRow(
            icon = AppIcons.print,
            title = "\u0160tampa",
            subtitle = "\u0160tampa\u010d, izgled ra\u010duna i izvje\u0161taja, test",
            onClick = { onNavigateTo(SettingsDestination.PRINT) },
        )
        GroupDivider()
        SettingsNavRow(
            icon = AppIcons.settings,
            title = "Sistem",
            subtitle = "Firma, terminal, ure\u0111aj",
            onClick = { onNavigateTo(SettingsDestination.SYSTEM) },
        )
    }
}
