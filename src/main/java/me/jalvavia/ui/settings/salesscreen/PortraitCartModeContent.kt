/*
 * Offers two cards for portraitSelectionMode, SINGLE and MULTIPLE. Each card gets true only when
 * the current look already holds its mode. Its trailing lambda passes onChange an updater that
 * copies the look with just that mode set.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook

@Composable
internal fun PortraitCartModeContent(look: SalesLook, onChange: ((SalesLook) -> SalesLook) -> Unit) {
    ChoiceCard(
        "Jedan artikal",
        "Prozor se zatvori poslije odabira",
        look.portraitSelectionMode == SettingsManager.PortraitCartSelectionMode.SINGLE,
    ) { onChange { c -> c.copy(portraitSelectionMode = SettingsManager.PortraitCartSelectionMode.SINGLE) } }
    // Keeps an 8 dp gap between the two cards.
    Spacer(Modifier.size(8.dp))
    ChoiceCard(
        "Više artikala",
        "Prozor ostaje otvoren",
        look.portraitSelectionMode == SettingsManager.PortraitCartSelectionMode.MULTIPLE,
    ) { onChange { c -> c.copy(portraitSelectionMode = SettingsManager.PortraitCartSelectionMode.MULTIPLE) } }
}
