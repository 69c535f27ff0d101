package me.jalvavia.ui.sales.compose

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Empty clear-and-set semantics block: hides the node's content from accessibility. */
@Suppress("ktlint:standard:filename")
private object PaymentMethodSelectionEmptySemantics : (SemanticsPropertyReceiver) -> Unit {
  /**
   * Setting nothing leaves the cleared node with no accessibility content.
   */
  override fun invoke(receiver: SemanticsPropertyReceiver) {}
}
