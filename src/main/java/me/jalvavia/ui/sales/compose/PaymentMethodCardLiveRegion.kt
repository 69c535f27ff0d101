package me.jalvavia.ui.sales.compose

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

/** Polite live region, so changes to the card's text get announced. */
@Suppress("ktlint:standard:filename")
private object PaymentMethodCardLiveRegion : (SemanticsPropertyReceiver) -> Unit {
  override fun invoke(receiver: SemanticsPropertyReceiver) {
    // Polite waits for current speech to finish before announcing the card's changed text.
    receiver.liveRegion = LiveRegionMode.Polite
  }
}
