/*
 * Semantics block that adds no properties; one shared object serves every use.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private object EmptySemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Intentionally empty - dismiss semantics
    }
}
