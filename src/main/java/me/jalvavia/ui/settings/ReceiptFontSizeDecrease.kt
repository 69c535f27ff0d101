/*
 * Lowers the receipt print font size by one when invoked, then passes a font-size change to
 * receiptLookChanged along with the tablet flag and lastChange.
 */
package me.jalvavia.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import me.jalvavia.data.local.SettingsManager

// Lowers the print font size by one and records the change.
private class ReceiptFontSizeDecrease(
    private val settingsManager: SettingsManager,
    private val fontSize: State<Int>,
    private val tablet: Boolean,
    private val lastChange: MutableState<ReceiptChange?>,
) : () -> Unit {
        override fun invoke() {
            // The size is read from fontSize at call time, so a current value of 12 is saved as
            // 11.
            settingsManager.setPrintFontSize(fontSize.value - 1)
            receiptLookChanged(tablet, lastChange, ReceiptChange(ReceiptControl.FONT_SIZE))
        }
}
