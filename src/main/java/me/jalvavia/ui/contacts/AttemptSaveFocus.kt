package me.jalvavia.ui.contacts

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay
import me.jalvavia.util.log.FileLogger

/**
 * Scrolls the first invalid field into view and, if it has a focus requester,
 * waits briefly, then focuses it and shows the keyboard.
 *
 * A failure while focusing is only logged, never thrown.
 */
internal suspend fun attemptSaveFocus(
    target: Pair<BringIntoViewRequester, FocusRequester?>,
    keyboard: SoftwareKeyboardController?,
) {
    val (view, focus) = target
    view.bringIntoView()
    // A target with no focus requester is only scrolled into view.
    if (focus == null) return
    // Pauses 250 ms after scrolling before requesting focus.
    delay(250)
    try {
        focus.requestFocus()
        keyboard?.show()
    } catch (t: Throwable) {
        FileLogger.w("ContactFormScreen", "Save: focus on the first problem failed (${t::class.simpleName})")
    }
}
