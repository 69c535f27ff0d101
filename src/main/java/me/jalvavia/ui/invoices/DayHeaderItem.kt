/*
 * Renders a day's section header in the invoice list, handing it that day's rows only once the day
 * is marked complete.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceTab

/**
 * Reading selectedTab.value while composing makes the header recompose when the tab changes.
 */
internal class DayHeaderItem(
    private val label: String,
    private val rows: List<InvoiceListResponse>,
    private val complete: Boolean,
    private val selectedTab: State<InvoiceTab>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Rows are only handed to the header once the day is complete
        DayHeader(label, rows.takeIf { complete }, selectedTab.value)
    }
}
