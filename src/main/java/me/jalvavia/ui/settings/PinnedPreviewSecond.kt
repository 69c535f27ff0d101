package me.jalvavia.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import me.jalvavia.data.local.SettingsManager

/**
 * The receipt preview shown in the pinned preview slot.
 */
@Composable
internal fun ColumnScope.PinnedPreviewSecond(settingsManager: SettingsManager, marked: ReceiptControl? = null) =
    ReceiptLookPreview(settingsManager, marked, scrollToMarked = true)
