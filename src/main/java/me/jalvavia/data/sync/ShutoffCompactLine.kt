/*
 * Holds the collapsed kartica line that shutoffCompactLine picks: debt figure, amount text or
 * contact fallback.
 */
package me.jalvavia.data.sync

sealed interface ShutoffCompactLine {
    data class DebtAmount(val amount: String) : ShutoffCompactLine
    data class Amount(val text: String) : ShutoffCompactLine
    object ContactDistributor : ShutoffCompactLine
}
