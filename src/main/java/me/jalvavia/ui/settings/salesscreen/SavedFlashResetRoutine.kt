package me.jalvavia.ui.settings.salesscreen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Hides the saved flash after 2.5 seconds. */
internal suspend fun savedFlashReset(savedFlash: MutableState<Boolean>) {
    // If the calling coroutine is cancelled during this 2500 ms wait, the flag stays true.
    delay(2500)
    savedFlash.value = false
}
