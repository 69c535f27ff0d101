/*
 * Composable content that shows the language picker, limited to the offered languages, with the
 * current choice read from state and any change written straight to the settings manager.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.data.local.SettingsManager

internal class SystemPageLanguageContent(
    private val offeredLanguages: List<SettingsManager.Language>,
    private val language: State<SettingsManager.Language>,
    private val settingsManager: SettingsManager
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Reading language.value here recomposes the picker when the language changes.
        LanguageSetting(
            offeredLanguages = offeredLanguages,
            currentLanguage = language.value,
            onLanguageChange = settingsManager::setLanguage,
        )
    }
}
