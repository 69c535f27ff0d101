/*
 * Each key press replaces the entry state with the result of press under the deposit limits.
 */
package me.jalvavia.ui.sales.compose

internal class CashDepositKeyPressHandler(
        private val entry: androidx.compose.runtime.MutableState<KeypadEntry>
) : (String) -> Unit {
    override fun invoke(key: String): Unit {
        entry.value = entry.value.press(key, KeypadLimits.DEPOSIT)
    }
}
