/*
 * Maps a Cashier to the text shown for it, its displayName property.
 */
package me.jalvavia.ui.reports

import me.jalvavia.data.model.report.Cashier

internal object CashierDisplayName : (Cashier) -> String {
    override fun invoke(cashier: Cashier) = cashier.displayName
}
