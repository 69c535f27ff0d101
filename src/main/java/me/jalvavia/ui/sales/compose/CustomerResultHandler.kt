package me.jalvavia.ui.sales.compose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.data.sync.CustomerSearchService

/**
 * Renders a customer lookup result on the main thread:
 *
 *  - [FromCache] → the result from the local cache is applied.
 *  - [FromApi] → the result resolved by the API is applied.
 *  - [ApiFailure] → the failure is shown, unless
 *    [ApiFailure.offlineModeServingCache] is set, in which case nothing happens.
 */
internal class CustomerResultHandler(
    private val model: InvoiceViewModel,
    private val result: CustomerSearchService.CustomerResult,
) {

    /**
     * State updates switch to Dispatchers.Main, so this can be called from any dispatcher.
     */
    suspend operator fun invoke() {
        when (result) {
            is CustomerSearchService.CustomerResult.FromCache -> withContext(Dispatchers.Main) { ApplyCachedCustomers(model, result)(this) }
            is CustomerSearchService.CustomerResult.FromApi -> withContext(Dispatchers.Main) { ApplyApiCustomers(model, result)(this) }
            is CustomerSearchService.CustomerResult.ApiFailure -> {
                // When offline mode is serving the cache, the failure is dropped and the state
                // already on screen is not replaced.
                if (!result.offlineModeServingCache) {
                    withContext(Dispatchers.Main) { ReportCustomerLoadError(model, result)(this) }
                }
            }
        }
    }

}
