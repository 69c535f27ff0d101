/*
 * Click handler for one cashier entry: reports that cashier's id through onSelect first, then runs
 * close.
 */
package me.jalvavia.ui.reports

import me.jalvavia.data.model.report.Cashier

internal class CashierDropdownSelect(
    private val onSelect: (Int?) -> Unit,
    private val cashier: Cashier,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(cashier.id)
        close()
    }
}
