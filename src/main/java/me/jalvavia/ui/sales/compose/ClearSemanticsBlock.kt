package me.jalvavia.ui.sales.compose

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Empty block for clearAndSetSemantics: the node's semantics are cleared and none are set.
private object ClearSemanticsBlock : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Sets no properties, so the cleared node exposes no semantics at all.
     */
    override operator fun invoke(semantics: SemanticsPropertyReceiver) {
    }
}
