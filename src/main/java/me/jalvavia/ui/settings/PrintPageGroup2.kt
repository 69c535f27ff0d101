/*
 * Shows two rows that open the receipt and report look screens through the given onNavigateTo
 * callback. Each click lambda is remembered with onNavigateTo as its key, so a new lambda is built
 * only when the caller passes a different callback.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import me.jalvavia.ui.common.AppIcons

/**
 * Grupa 2: navigacija na dizajn računa i izvještaja (RECEIPT_LOOK/REPORT_LOOK).
 */
@Composable
fun ColumnScope.PrintPageGroup2(onNavigateTo: (SettingsDestination) -> Unit) {
    SettingsNavRow(
        icon = AppIcons.receipt, title = "Račun",
        subtitle = "Veličina i debljina teksta, QR kod, razmak",
        onClick = remember(onNavigateTo) { { onNavigateTo(SettingsDestination.RECEIPT_LOOK) } }
    )
    GroupDivider()
    SettingsNavRow(
        icon = AppIcons.reports, title = "Izvještaji",
        subtitle = "Veličina i debljina redova, PDF pregled",
        onClick = remember(onNavigateTo) { { onNavigateTo(SettingsDestination.REPORT_LOOK) } }
    )
}
