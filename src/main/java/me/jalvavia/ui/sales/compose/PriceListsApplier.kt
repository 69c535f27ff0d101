package me.jalvavia.ui.sales.compose

import me.jalvavia.data.sales.StoredPriceListSelection
import me.jalvavia.data.sync.SalesCatalogService
import me.jalvavia.util.log.FileLogger

/**
 * Renders the [SalesCatalogService.CatalogResult] outcome into the invoice
 * price-list state.
 *
 * When a [cached] snapshot is present the UI was already painted from that cache
 * and this result is a revalidation:
 *
 *  - Unchanged ([CatalogSnapshot.sameContentAs]) → only logged, nothing is re-applied.
 *  - Changed → the catalog is re-applied.
 *  - Failed → the cached catalog is kept and the failure is logged.
 *
 * Without a cached snapshot a success is applied and a failure shows the error state.
 */
internal class PriceListsApplier(
    private val result: SalesCatalogService.CatalogResult,
    private val cached: SalesCatalogService.CatalogSnapshot?,
    private val model: InvoiceViewModel,
    private val storedSelection: StoredPriceListSelection?,
    private val seedPriceListId: Int?,
    private val today: String,
) {

    operator fun invoke() {
        // Each branch tests cached == null first, so sameContentAs is only called with a non-null
        // cached snapshot.
        when (result) {
            is SalesCatalogService.CatalogResult.Success -> when {
                // Cold load with nothing painted yet: the final argument is false, unlike the
                // revalidation re-apply below.
                cached == null ->
                    model.applyCatalog(result.snapshot, storedSelection, seedPriceListId, today, false)

                // Checked before re-applying, so an identical revalidation leaves the painted
                // price-list state untouched.
                result.snapshot.sameContentAs(cached) ->
                    FileLogger.d("InvoiceViewModel", "[Catalog] revalidated — unchanged")

                else -> {
                    FileLogger.i(
                        "InvoiceViewModel",
                        "[Catalog] revalidated — catalog changed, re-applied (${result.snapshot.products.size} products)",
                    )
                    // Same inputs as the cold load; the final true marks this as a re-apply over
                    // the cached catalog.
                    model.applyCatalog(result.snapshot, storedSelection, seedPriceListId, today, true)
                }
            }
            is SalesCatalogService.CatalogResult.Error -> when {
                // No cached snapshot: nothing is on screen, so the error state is shown.
                cached == null -> model._uiState.value =
                    InvoiceUiState.Error(result.message, result.isRetryable)

                // The cached catalog is on screen: keep it and only log the failure.
                else -> FileLogger.w(
                    "InvoiceViewModel",
                    "[Catalog] revalidation failed — keeping the cached catalog: ${result.message}",
                )
            }
        }
    }

}
