/*
 * Keyboard action that clears focus and then saves all edits, but only if the UI state is dirty.
 */
package me.jalvavia.ui.settings

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class DoneSavesAction(private val focusManager: FocusManager, private val viewModel: CompanySettingsViewModel, private val state: State<CompanySettingsUiState>) : Lambda<Unit>(1), Function1<KeyboardActionScope, Unit> {
    override fun invoke(keyboardActionScope: KeyboardActionScope) {
        focusManager.clearFocus()
        // State is read when the action runs, so the check sees the latest edits.
        if (state.value.isDirty) viewModel.saveAll()
    }
}
