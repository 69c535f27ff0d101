/*
 * Shows the product list in a lazy column driven by the caller's scroll state, either one product
 * per item or grouped into rows of several products. Each card receives the current search query
 * and a callback that passes its id to onNavigateToEdit. A small spinner item is appended after
 * the products during some loads.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.ArticlesListContent(
    listState: androidx.compose.foundation.lazy.LazyListState,
    columns: Int,
    uiState: State<ArticlesUiState>,
    onNavigateToEdit: (Int) -> Unit,
    searchQuery: State<String>,
) {
    androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = articleListContentPadding(),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
            8.dp
        ),
    ) {
        // Any other value takes the row path, where columns must be at least 1 because chunked
        // rejects smaller sizes.
        if (columns == 1) {
            // Product ids serve as lazy keys, so they must be unique within the list.
            items(uiState.value.products, key = { product -> product.id }) { product ->
                ProductListItem(
                    product,
                    { onNavigateToEdit(product.id) },
                    searchQuery.value,
                )
            }
        } else {
            // Products are laid out in rows of `columns`; a short last row is padded with spacers
            items(uiState.value.products.chunked(columns), key = { row -> row.first().id }) { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The row's IntrinsicSize.Min height lets fillMaxHeight stretch every card to
                    // the tallest one in that row.
                    row.forEach { product ->
                        ProductListItem(
                            product,
                            { onNavigateToEdit(product.id) },
                            searchQuery.value,
                            Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                    // For example, 5 products in 3 columns give rows of 3 and 2, so the second row
                    // gets 3 - 2 = 1 spacer and its cards keep the same width as the full row's.
                    repeat(columns - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        // The spinner shows only when isLoading is true and neither isRefreshing nor isReloading
        // is, so those two states add no spinner row here.
        if (uiState.value.isLoading && !uiState.value.isRefreshing && !uiState.value.isReloading) {
            item {
                loadingIndicator()
            }
        }
    }
}

/** The spinner under the last row while the next page loads. */
@Composable
internal fun loadingIndicator() {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}
