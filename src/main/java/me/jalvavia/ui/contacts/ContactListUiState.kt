package me.jalvavia.ui.contacts

import me.jalvavia.data.model.Contact

/** Partner list state: loading flags, the error, the rows with their paging and the search. */
data class ContactListUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isReloading: Boolean = false,
    val error: String? = null,
    /** Whether the last failed load may be retried. */
    val isErrorRetryable: Boolean = false,

    val contacts: List<Contact> = emptyList(),
    /** The query the listed [contacts] were fetched under. */
    val rowsQuery: String = "",
    val total: Int = 0,
    /** The next page to fetch. */
    val currentPage: Int = 1,
    val hasMorePages: Boolean = true,

    val searchQuery: String = "",
)

/** Ends a failed load. Rows fetched under another query than [asked] are dropped and paging
 *  restarts at the first page of [asked]. */
fun afterFailedLoad(
    state: ContactListUiState,
    asked: String,
    error: String?,
    retryable: Boolean,
): ContactListUiState {
    val failed = state.copy(
        isLoading = false, isRefreshing = false, isReloading = false,
        error = error, isErrorRetryable = retryable,
    )
    return if (state.contacts.isNotEmpty() && state.rowsQuery != asked) {
        failed.copy(contacts = emptyList(), rowsQuery = asked, total = 0, currentPage = 1, hasMorePages = false)
    } else {
        failed
    }
}
