/*
 * A semantics block object that assigns an accessibility role to a node.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

/** Announces each card as a radio button. */
@Suppress("ktlint:standard:filename")
private object PaymentMethodCardRole : (SemanticsPropertyReceiver) -> Unit {
  /**
   * Runs whenever the node's semantics are built, and sets only the role.
   */
  override fun invoke(receiver: SemanticsPropertyReceiver) {
    receiver.role = Role.RadioButton
  }
}
