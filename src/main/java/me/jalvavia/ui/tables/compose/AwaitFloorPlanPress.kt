package me.jalvavia.ui.tables.compose

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import me.jalvavia.data.model.table.TableStatus

/** Marks the table under the press as pressed until the pointer is released or the press is cancelled. */
internal suspend fun PressGestureScope.awaitFloorPlanPress(
    offset: Offset,
    placed: List<TableStatus>,
    viewScale: MutableState<Float>,
    viewOffset: MutableState<Offset>,
    lastPressedId: MutableState<Int?>,
    pressedId: MutableState<Int?>,
) {
    // A press on empty floor marks nothing and does not wait for release.
    hitAt(placed, viewScale, viewOffset, offset)?.let {
        // This value is kept after release, unlike pressedId.
        lastPressedId.value = it.id
        pressedId.value = it.id
        // Returns on both release and cancel, so the highlight is always cleared below.
        tryAwaitRelease()
        pressedId.value = null
    }
}
