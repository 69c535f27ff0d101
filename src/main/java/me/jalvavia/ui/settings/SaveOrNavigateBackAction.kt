/*
 * No-argument action that saves all edits when the UI state is dirty and otherwise calls
 * onNavigateBack, never both.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.State
import kotlin.jvm.internal.Lambda

internal class SaveOrNavigateBackAction(private val viewModel: CompanySettingsViewModel, private val onNavigateBack: Function0<Unit>, private val state: State<CompanySettingsUiState>) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        if (state.value.isDirty) viewModel.saveAll() else onNavigateBack()
    }
}
