/*
 * Supplies one semantics block that labels a node as a transfer in progress for screen readers.
 */
package me.jalvavia.ui.tables.compose

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import kotlin.jvm.internal.Lambda

/** Objavljuje stanje prenosa glasovnim čitačima. */
private object TransferBusyOverlayLambda : Lambda<Unit>(1), (SemanticsPropertyReceiver) -> Unit {
  override fun invoke(receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "Prenos u toku…"
    // Polite makes label changes announced after current speech ends, without interrupting it.
    receiver.liveRegion = LiveRegionMode.Polite
  }
}
