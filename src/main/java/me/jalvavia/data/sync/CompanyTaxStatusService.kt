package me.jalvavia.data.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.remote.ArticlesService
import me.jalvavia.data.remote.CompanyService
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.log.FileLogger

/**
 * Refreshes the company's tax-enabled flag, caches it in [SessionManager],
 * and resolves the 0% VAT group ID from the article service.
 *
 * Falls back to the hydrated offline value if the API call fails and offline mode is enabled.
 */
class CompanyTaxStatusService(
    private val companyService: CompanyService,
    private val articlesService: ArticlesService,
    private val sessionManager: SessionManager,
    private val terminalConfigStore: TerminalConfigStore,
    private val offlineDataStore: OfflineDataStore,
    private val vatStatusSignerCheck: VatStatusSignerCheck
) {
    /**
     * A tax-enabled read plus whether it actually came from the backend.
     */
    private data class TaxEnabledRead(val value: Boolean, val fromServer: Boolean)

    /** Refreshes company tax status + resolves 0% VAT group. */
    suspend fun refresh() {
        /**
         * Both calls use blocking execute(), so the whole refresh runs on the IO dispatcher.
         */
        withContext(Dispatchers.IO) {
            // When neither the API nor the offline cache yields a value, nothing is saved, the
            // signer check is skipped and the VAT group is not resolved, so earlier session values
            // stay.
            fetchTaxEnabled()?.let { read ->
                sessionManager.saveTaxEnabled(read.value)
                FileLogger.d(TAG, "Company taxEnabled: ${read.value}")
                // Pass the value and whether it came from the server on to the signer check.
                vatStatusSignerCheck.onCompanyTaxStatusRead(
                    serverTaxEnabled = read.value,
                    readFromServer = read.fromServer,
                    schemaName = sessionManager.getSchemaName(),
                )
                resolveZeroVatGroup()
            }
        }
    }

    @Suppress("SwallowedException") // ApiErrorHelper.reportSilentFailure handles the exception
    private fun fetchTaxEnabled(): TaxEnabledRead? {
        return try {
            val response = companyService.getMyCompany().execute()
            if (response.isSuccessful && response.body() != null) {
                // A missing taxEnabled counts as true; a null data throws here and ends in the
                // catch, which falls back to the offline value.
                TaxEnabledRead(response.body()!!.data!!.company.taxEnabled ?: true, fromServer = true)
            } else {
                // Non-2xx or empty body: fall back to the hydrated offline value, not marked as a server read.
                fallbackFromHydrated()
            }
        } catch (e: Exception) {
            // The failure is reported only when no offline value can stand in for it.
            val fallback = fallbackFromHydrated()
            if (fallback != null) {
                FileLogger.d(TAG, "Company taxEnabled from offline cache: ${fallback.value}")
            } else {
                ApiErrorHelper.reportSilentFailure(e, "CompanyTaxStatus.fetchTaxEnabled")
            }
            fallback
        }
    }

    /**
     * Offline fallback: read taxEnabled from the hydrated SyncSessionMe.
     * Returns null when offline mode is disabled or no cached value exists.
     */
    private fun fallbackFromHydrated(): TaxEnabledRead? {
        // With offline mode off there is no fallback, even if a hydrated value exists.
        if (!terminalConfigStore.isOfflineModeEnabled) return null
        val cachedTaxEnabled = offlineDataStore.getSessionMe()?.company?.taxEnabled ?: return null
        return TaxEnabledRead(cachedTaxEnabled, fromServer = false)
    }

    private suspend fun resolveZeroVatGroup() {
        try {
            val response = articlesService.getVatGroups().execute()
            // A failed or empty response leaves the stored zero-VAT group ID unchanged; only a
            // successful list can clear it.
            if (response.isSuccessful && response.body() != null) {
                val vatGroups = response.body()!!.data ?: emptyList()
                // Pick the first 0% group without a code; a coded 0% group is never used as a fallback.
                val zeroVat = vatGroups.find {
                    (it.percentage.toDoubleOrNull() ?: 0.0) == 0.0 && it.code.isNullOrBlank()
                }
                if (zeroVat != null) {
                    // A non-numeric id is stored as null.
                    sessionManager.saveZeroVatGroupId(zeroVat.id.toIntOrNull())
                    FileLogger.d(TAG, "Found 0% VAT group: id=${zeroVat.id}, name=${zeroVat.name}")
                } else {
                    // Clear any previously stored value.
                    sessionManager.saveZeroVatGroupId(null)
                    FileLogger.w(
                        TAG,
                        "No generic 0% VAT group found — none kept. Available: " +
                            vatGroups.map { "${it.name}(${it.percentage}%)" }
                    )
                }
            }
        } catch (e: Exception) {
            ApiErrorHelper.reportSilentFailure(e, "CompanyTaxStatus.resolveZeroVatGroup")
        }
    }

    companion object {
        private const val TAG = "CompanyTaxStatus"
    }
}
