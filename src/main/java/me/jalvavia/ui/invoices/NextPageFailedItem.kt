/*
 * Shows the footer for a failed next-page load, and its retry calls the view model's loadMore.
 */
package me.jalvavia.ui.invoices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NextPageFailedItem(
    private val viewModel: InvoiceListViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        NextPageFailedFooter(LoadMoreAction(viewModel))
    }
}
