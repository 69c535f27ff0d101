package me.jalvavia.data.sync

/**
 * Semantic headline of the kartica; the view maps each case to its literal text.
 */
sealed interface ShutoffTitle {
    /** DEBT, daysLeft ≤ 0. */
    object DebtToday : ShutoffTitle
    /** DEBT, daysLeft == 1. */
    object DebtTomorrow : ShutoffTitle
    /** DEBT, two or more days ahead. */
    data class DebtInDays(val days: Int) : ShutoffTitle
    /** LICENSE, daysLeft ≤ 0: final day. */
    object LicenseToday : ShutoffTitle
    /** LICENSE, still ahead. */
    object LicenseUntil : ShutoffTitle
}
