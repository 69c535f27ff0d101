/*
 * Uses each offline cash deposit's change datetime string as its cut key.
 */
package me.jalvavia.ui.reports

import me.jalvavia.data.database.entity.OfflineCashDeposit

object DepositCutKey : (OfflineCashDeposit) -> String {
    override fun invoke(deposit: OfflineCashDeposit): String = deposit.changeDatetime
}
