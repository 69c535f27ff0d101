package me.jalvavia.ui.settings

import androidx.compose.foundation.ScrollState

/**
 * Animates the receipt preview's scroll position to [target].
 */
private suspend fun scrollPreviewTo(previewScroll: ScrollState, target: Int) =
    previewScroll.animateScrollTo(target)
