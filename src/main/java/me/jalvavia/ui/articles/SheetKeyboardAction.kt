/*
 * Callback that writes the controller captured at construction, which may be null, into
 * sheetKeyboard and overwrites any earlier value.
 */
package me.jalvavia.ui.articles

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SheetKeyboardAction(
    private val sheetKeyboard: MutableState<SoftwareKeyboardController?>,
    private val keyboardInSheet: SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        sheetKeyboard.value = keyboardInSheet
    }
}
