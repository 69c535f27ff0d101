/*
 * A semantics block that sets a polite live region, so assistive services announce changed content
 * after current speech instead of interrupting it.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion

/** Semantics-only polite live region, so content changes get announced. */
@Suppress("ktlint:standard:filename")
private object PaymentMethodSelectionLiveRegion : (SemanticsPropertyReceiver) -> Unit {
  /**
   * Sets only liveRegion; no role or description is touched here.
   */
  override fun invoke(receiver: SemanticsPropertyReceiver) {
    receiver.liveRegion = LiveRegionMode.Polite
  }
}
