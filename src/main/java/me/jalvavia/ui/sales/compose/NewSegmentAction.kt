package me.jalvavia.ui.sales.compose

// Starts a new segment and collapses the panel if it is expanded.
private fun NewSegmentAction(
    onNewSegment: () -> Unit,
    isExpanded: Boolean,
    onToggleExpanded: () -> Unit,
): () -> Unit = {
    onNewSegment()
    if (isExpanded) onToggleExpanded()
}
