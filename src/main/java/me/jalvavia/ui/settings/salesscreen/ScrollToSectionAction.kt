package me.jalvavia.ui.settings.salesscreen

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrolls to the recorded top of section [s], or to the start if none is recorded. */
internal class ScrollToSectionAction(
    private val scope: CoroutineScope,
    private val scroll: ScrollState,
    private val sectionTops: SnapshotStateMap<EditorSection, Int>,
    private val s: EditorSection,
) : () -> Unit {
    override fun invoke() {
        // The recorded top is read when the coroutine runs, not at invoke; an unrecorded section
        // scrolls to 0.
        scope.launch { scroll.animateScrollTo(sectionTops[s] ?: 0) }
    }
}
