package me.jalvavia.ui.tables.compose

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Swallows every pointer event in the initial pass so nothing below receives input
internal suspend fun AwaitPointerEventScope.consumeAllPointers() {
    // Never returns normally. It ends only when the enclosing pointer input coroutine is
    // cancelled.
    while (true) {
        awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
    }
}
