package me.jalvavia.ui.reports

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.util.log.FileLogger

/**
 * Fetches the remaining cashier [pages] one at a time and merges each
 * into the Zaposleni picker, stopping at the first failed or short page.
 */
internal suspend fun ReportsViewModel.loadRemainingCashiersPages(pages: IntRange) {
    // Pages merged so far, for the summary log.
    var pagesLoaded = 0
    try {
        cashierPages@ for (page in pages) {
            // Only the fetch runs on IO. State updates stay on the caller's context.
            val response = withContext(Dispatchers.IO) { fetchCashiersPage(this@loadRemainingCashiersPages, page) }
            // A null body or missing nested data counts as a failed page.
            val body = response.body()?.data?.data
            if (!response.isSuccessful || body == null) {
                // One page failing keeps what already loaded.
                FileLogger.w(
                    "ReportsViewModel",
                    "Cashiers: page $page of the rest answered HTTP ${response.code()}, " +
                        "the Zaposleni picker keeps the ${_uiState.value.cashiers.size} listed",
                )
                break@cashierPages
            }
            pagesLoaded++
            _uiState.value = _uiState.value.copy(
                cashiers = mergeCashiers(_uiState.value.cashiers, body),
            )
            // A page with fewer than 100 cashiers is the last one. For example, 37 on page 3 means
            // page 4 is never requested, even if pages goes further.
            if (body.size < 100) break@cashierPages // reached the real end
        }
        if (pagesLoaded > 0) {
            FileLogger.i(
                "ReportsViewModel",
                "Cashiers: the server holds more than its first page, " +
                    "$pagesLoaded more pages loaded for the Zaposleni picker, " +
                    "${_uiState.value.cashiers.size} listed",
            )
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so the generic catch below does not swallow coroutine cancellation. The finally
        // block still clears loading.
        throw cancelled
    } catch (e: Exception) {
        // Any other exception stops loading, and pages merged before it stay listed.
        FileLogger.w(
            "ReportsViewModel",
            "Cashiers: loading the rest failed (${e.javaClass.simpleName}) after " +
                "$pagesLoaded pages, the Zaposleni picker keeps the ${_uiState.value.cashiers.size} listed",
        )
    } finally {
        // Cleared on every exit path, including cancellation and failure.
        _uiState.value = _uiState.value.copy(cashiersLoadingMore = false)
    }
}
