/*
 * Fills a lazy list with one row per contact from the current UI state, then an optional loading
 * spinner. Rows are keyed by contact id through IndexedItemKey and ContactIdKey, so a row keeps
 * its item state when contacts move or are inserted.
 */
package me.jalvavia.ui.contacts

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ContactListLazyContent(
    private val uiState: State<ContactListUiState>,
    private val hairline: Boolean,
    private val onContactClick: (Int) -> Unit,
    private val context: Context,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The list is read once so that count, key, content type and row content all index the
        // same snapshot of contacts.
        val items = uiState.value.contacts
        val itemContent = IndexedItemContent(items, hairline, uiState, onContactClick, context)
        lazyColumn.items(
            count = items.size,
            key = IndexedItemKey(ContactIdKey, items),
            contentType = IndexedItemContentType(items),
            itemContent = { index -> itemContent(this, index) },
        )

        // Footer spinner: only while loading, and not during a refresh or a reload.
        if (uiState.value.isLoading && !uiState.value.isRefreshing && !uiState.value.isReloading) {
            // An extra unkeyed item after the contacts, so it always renders below the last row.
            lazyColumn.item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}
