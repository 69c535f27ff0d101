package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import me.jalvavia.ui.common.AppIcons

/** Grupa 3: ulaz u test štampača. */
@Composable
fun ColumnScope.PrintPageGroup3(sheet: MutableState<String?>) {
    // Otvara sheet za test štampača.
    SettingsNavRow(
        icon = AppIcons.printerTest, title = "Test štampača",
        subtitle = "Tekst, račun, slika, PDF",
        onClick = remember { { sheet.value = "test" } }
    )
}
