/*
 * When invoked, converts the current keypad entry text into an amount with depositAmount and
 * passes it to onConfirm.
 */
package me.jalvavia.ui.sales.compose

internal class CashDepositConfirmHandler(
        private val onConfirm: (java.math.BigDecimal) -> Unit,
        private val entry: androidx.compose.runtime.MutableState<KeypadEntry>
) : () -> Unit {
    override fun invoke(): Unit {
        // 0,00 is a valid deposit (empty drawer).
        onConfirm(depositAmount(entry.value.text))
    }
}
