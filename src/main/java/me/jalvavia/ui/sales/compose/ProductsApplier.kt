package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.Product
import me.jalvavia.data.sync.SalesCatalogService
import me.jalvavia.util.log.FileLogger

/**
 * Renders the [SalesCatalogService.ProductsResult] outcome into the product grid
 * and the invoice UI state.
 */
internal class ProductsApplier(
    private val result: SalesCatalogService.ProductsResult,
    private val cached: List<Product>?,
    private val model: InvoiceViewModel,
    private val categoryId: Int?,
    private val silent: Boolean,
) {

    operator fun invoke() {
        // In the Error branch a cached list is tested before silent, so a silent reload with a
        // cache logs the revalidation message.
        when (result) {
            is SalesCatalogService.ProductsResult.Success -> { // Only rebuild the item grid when the rows
                // differ from the cached ones.
                if (result.products != cached) {
                    // Uses List equality, comparing elements in order, so a null cache always
                    // differs and the rows are published. The second argument is true only when no
                    // category is set.
                    model.publishProducts(result.products, categoryId == null)
                }
                // Only a cold, non-silent load announces Success here.
                if (cached == null && !silent) {
                    // A revalidation with a cache never sets Success again, so the UI state is
                    // left as it was.
                    model._uiState.value = InvoiceUiState.Success
                }
            }

            is SalesCatalogService.ProductsResult.Error -> when {
                // The cached list is shown: keep it and only log the failure.
                cached != null -> FileLogger.w(
                    "InvoiceViewModel",
                    "[Catalog] product revalidation failed — keeping the cached list: ${result.message}",
                )

                // Silent reload: only log the failure.
                silent -> FileLogger.w(
                    "InvoiceViewModel",
                    "[PriceList] post-sale product reload failed (silent): ${result.message}",
                )

                // No cached products: nothing is in the grid, so the error state is shown.
                else -> model._uiState.value =
                    InvoiceUiState.Error(result.message, result.isRetryable)
            }
        }
    }

}
