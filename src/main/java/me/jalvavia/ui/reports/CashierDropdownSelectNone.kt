/*
 * Clears the cashier choice by passing null to onSelect, then runs close.
 */
package me.jalvavia.ui.reports

internal class CashierDropdownSelectNone(
    private val onSelect: (Int?) -> Unit,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(null)
        close()
    }
}
