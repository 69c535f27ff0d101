/*
 * Builds the scrolling contact list shown under a pull-to-refresh. The BoxScope helper
 * contactListContent creates a ContactListPullRefreshContent and invokes it with its own scope,
 * which invoke does not use.
 */
package me.jalvavia.ui.contacts

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ContactListPullRefreshContent(
    private val gutter: Dp,
    private val listState: LazyListState,
    private val uiState: State<ContactListUiState>,
    private val hairline: Boolean,
    private val onContactClick: (Int) -> Unit,
    private val context: Context,
) {
    /**
     * Must be composable because it emits a LazyColumn.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Fills the box and scrolls by the caller's listState, so scroll position lives with the
        // caller. The rows come from ContactListLazyContent, which reads uiState each time the
        // list content is built.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            // Rows start flush at the top; the gutter lives only on start/end,
            // and the bottom gets extra padding.
            contentPadding = PaddingValues(
                start = gutter,
                top = 0.dp,
                end = gutter,
                bottom = 96.dp,
            ),
            content = ContactListLazyContent(uiState, hairline, onContactClick, context),
        )
    }
}

/** The rows under the pull-to-refresh. */
@Composable
internal fun BoxScope.contactListContent(
    gutter: Dp,
    listState: LazyListState,
    uiState: State<ContactListUiState>,
    hairline: Boolean,
    onContactClick: (Int) -> Unit,
    context: Context,
) = ContactListPullRefreshContent(gutter, listState, uiState, hairline, onContactClick, context)(this)
