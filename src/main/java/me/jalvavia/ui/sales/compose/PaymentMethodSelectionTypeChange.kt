/*
 * Handles a change of invoice type by getting the method to tick and the method to remember from
 * switchInvoiceType. It saves the list's scroll position on entering ADVANCE, and logs and counts
 * each exit from it. Every check reads the old type from selectedInvoiceTypeState, so the state
 * writes must stay last.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.util.log.FileLogger

/** Invoice-type segmented-button change, which owns the per-type method memory. */
@Suppress("ktlint:standard:filename")
private class PaymentMethodSelectionTypeChange(
  private val methodListScroll: ScrollState,
  private val selectedInvoiceTypeState: MutableState<InvoiceType>,
  private val selectedPaymentMethodState: MutableState<PaymentMethod?>,
  private val methodBeforeAvansState: MutableState<PaymentMethod?>,
  private val scrollBeforeAvansState: MutableIntState,
  private val avansLeftState: MutableIntState,
) : (InvoiceType) -> Unit {
  override fun invoke(type: InvoiceType) {
    // Computed from the old type, the new type, the current method and the remembered method.
    val its =
      switchInvoiceType(
        selectedInvoiceTypeState.value,
        type,
        selectedPaymentMethodState.value,
        methodBeforeAvansState.value,
      )
    // Entering Avans: remember where the method list was scrolled.
    if (selectedInvoiceTypeState.value != InvoiceType.ADVANCE &&
      type == InvoiceType.ADVANCE
    ) {
      // This class only saves the position; it never restores it.
      scrollBeforeAvansState.intValue = methodListScroll.value
    }
    // Leaving Avans: log which method is given back and count the exit.
    if (selectedInvoiceTypeState.value == InvoiceType.ADVANCE &&
      type != InvoiceType.ADVANCE
    ) {
      FileLogger.i(
        "PaymentMethodDialog",
        "[pay-type] left Avans for ${type.name}: " +
          "Virman was Avans's — " +
          (its.method?.let { "gave back " + it.name } ?: "no method ticked"),
      )
      // Incremented once on each exit from ADVANCE.
      avansLeftState.intValue = avansLeftState.intValue + 1
    }
    selectedInvoiceTypeState.value = type
    selectedPaymentMethodState.value = its.method
    methodBeforeAvansState.value = its.methodBeforeAvans
  }
}
