package me.jalvavia.data.sync

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.Contact
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.util.log.FileLogger

/**
 * Customer search against the API. When [TerminalConfigStore.isOfflineModeEnabled], matches from the
 * hydrated cache are emitted first and the API call runs with a short timeout.
 * Failures are reported as [CustomerResult.ApiFailure] with [CustomerResult.ApiFailure.offlineModeServingCache]
 * set to the offline mode flag.
 */
class CustomerSearchService(
    private val invoiceService: InvoiceService,
    private val terminalConfigStore: TerminalConfigStore,
    private val offlineDataStore: OfflineDataStore,
) {

    sealed class CustomerResult {
        data class FromCache(val contacts: List<Contact>) : CustomerResult()
        data class FromApi(val contacts: List<Contact>) : CustomerResult()
        /** API failed; [offlineModeServingCache] is true when offline mode is on. */
        data class ApiFailure(
            val message: String,
            val offlineModeServingCache: Boolean,
        ) : CustomerResult()
    }

    /**
     * Can call emit up to twice: cached matches in offline mode, then one API result or failure.
     * It runs on Dispatchers.IO, so emit does too.
     */
    suspend fun search(query: String, emit: suspend (CustomerResult) -> Unit) {
        withContext(Dispatchers.IO) {
            val isLocal = terminalConfigStore.isOfflineModeEnabled

            // Local mode: emit cached matches before the API call, none too, so a search that
            // matches nothing shows no results rather than the previous query's.
            if (isLocal) {
                emit(CustomerResult.FromCache(filterHydratedCache(query)))
            }

            try {
                // A blank query sends no search filter and fetches the first page of all
                // customers, just as the cache filter then matches every contact.
                val call = invoiceService.getContacts(
                    page = 1,
                    perPage = PAGE_SIZE,
                    search = query.ifBlank { null },
                    type = "CUSTOMER",
                )
                // Local mode: short timeout on the API call.
                if (isLocal) {
                    // This must be set before execute, and it bounds the whole call, not only
                    // connecting.
                    call.timeout().timeout(OFFLINE_API_TIMEOUT_S, TimeUnit.SECONDS)
                }
                val response = call.execute()
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    // A missing data list counts as empty.
                    val contacts = body.data.data ?: emptyList()
                    // In local mode, an empty API result is not emitted.
                    if (contacts.isEmpty() && isLocal) return@withContext
                    // In offline mode only a non-empty list gets here; with offline mode off an
                    // empty list is emitted too.
                    emit(CustomerResult.FromApi(contacts))
                } else {
                    emit(CustomerResult.ApiFailure("HTTP ${response.code()}", isLocal))
                }
            } catch (e: Exception) {
                FileLogger.w(TAG, "search API failed (offlineMode=$isLocal): ${e.message}")
                emit(CustomerResult.ApiFailure(e.message ?: "exception", isLocal))
            }
        }
    }

    /**
     * Matches keep store order and are capped at PAGE_SIZE before conversion, so a blank query
     * returns at most the first 50 contacts.
     */
    private fun filterHydratedCache(query: String): List<Contact> {
        return offlineDataStore.getContacts()
            .filter { matchesCachedCustomer(it, query) }
            .take(PAGE_SIZE)
            .map { it.toContact() }
    }

    companion object {
        private const val TAG = "CustomerSearch"
        private const val PAGE_SIZE = 50
        /** API call timeout in local mode, in seconds. */
        private const val OFFLINE_API_TIMEOUT_S = 5L
    }
}
