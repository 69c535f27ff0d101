/*
 * Runs Compose tap detection on this pointer scope and ignores every detected tap.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectCartTaps() {
    detectTapGestures(onTap = {})
}
