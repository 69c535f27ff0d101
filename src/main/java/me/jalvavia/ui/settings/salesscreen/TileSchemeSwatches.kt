/*
 * Builds one swatch per tile colour scheme, marks the swatch equal to the current look's scheme,
 * and on selection asks the caller to apply a copy of the look with the chosen scheme.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.Composable
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook

internal class TileSchemeSwatches(
    private val look: SalesLook,
    private val onChange: (transform: SalesLook.() -> SalesLook) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SwatchFlow(
            items = SettingsManager.TabletGridColorScheme.entries.map { s ->
                Swatch(s.displayName, tileSchemeSwatchColor(s), s == look.tileScheme)
            },
            onSelect = { index ->
                onChange {
                    // The index maps back through the same entries list that built the items, so
                    // the positions line up.
                    it.copy(tileScheme = SettingsManager.TabletGridColorScheme.entries[index])
                }
            },
        )
    }
}
