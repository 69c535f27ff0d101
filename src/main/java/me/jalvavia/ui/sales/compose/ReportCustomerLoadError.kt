/*
 * Turns a failed customer search into an error UI state whose text carries the failure message.
 */
package me.jalvavia.ui.sales.compose

import kotlinx.coroutines.CoroutineScope

import me.jalvavia.data.sync.CustomerSearchService

/**
 * Only an ApiFailure result fits here; any other subtype makes the cast throw ClassCastException.
 */
class ReportCustomerLoadError(  private val viewModel: InvoiceViewModel,
            private val result: CustomerSearchService.CustomerResult) { suspend operator fun invoke(scope: CoroutineScope) { viewModel._uiState.value = InvoiceUiState.Error(
                "Error loading customers: ${(result as CustomerSearchService.CustomerResult.ApiFailure).message}"
            ) } }
