package me.jalvavia.data.sync

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.util.log.FileLogger

/**
 * Resolves an original invoice by its IKOF.
 *
 * Resolution order:
 *
 *  1. API — authoritative, and carries the server's invoice. Bounded by a
 *     timeout so a dead link can't block the caller for long.
 *  2. Room fallback — the terminal's local offline copy of the invoice. It is
 *     returned with `fromRoom = true`, which keeps email and storno disabled
 *     for it.
 */
object OriginalInvoiceResolver {

    private const val TAG = "OriginalInvoice"

    /** API timeout when the network is believed to be up. */
    private const val API_TIMEOUT_S = 15L

    /** Shorter API timeout used when the caller reports the network as likely down. */
    private const val OFFLINE_HINT_TIMEOUT_S = 3L

    sealed class Result {
        /**
         * @param fromRoom true when the invoice came from the local offline copy;
         *   the caller must then keep email and storno disabled. Always false for
         *   an API-resolved invoice.
         */
        data class Found(val invoice: InvoiceListResponse, val fromRoom: Boolean) : Result()

        /** The backend answered 404 for this IKOF. */
        object NotFound : Result()

        /** The caller reported being offline and no local copy exists. */
        object OfflineNoCopy : Result()

        /** Resolution failed for a reason other than absence. */
        data class Failed(val message: String?) : Result()
    }

    /**
     * @param ikof the invoice's IKOF
     * @param likelyOffline whether the caller believes the network is down;
     *   shortens the API timeout and turns a missing local copy into
     *   [Result.OfflineNoCopy].
     */
    suspend fun resolve(ikof: String, likelyOffline: Boolean): Result = withContext(Dispatchers.IO) {
        // A blank IKOF skips both the API and Room and reports Failed with no message.
        if (ikof.isBlank()) {
            FileLogger.w(TAG, "Blank IKOF — nothing to resolve")
            return@withContext Result.Failed(null)
        }

        // Use a short timeout when the caller already believes the network is down.
        val timeoutS = if (likelyOffline) OFFLINE_HINT_TIMEOUT_S else API_TIMEOUT_S
        // fromApi blocks in execute(). That is acceptable because this runs on Dispatchers.IO.
        val viaApi = fromApi(ikof, timeoutS)
        if (viaApi is Result.Found) return@withContext viaApi

        // NotFound is a real answer, not a transport failure, so it skips the
        // Room fallback.
        if (viaApi is Result.NotFound) return@withContext viaApi

        FileLogger.w(TAG, "API resolve failed for $ikof (likelyOffline=$likelyOffline) — falling back to Room")
        val viaRoom = fromRoom(ikof)
        if (viaRoom != null) {
            FileLogger.i(TAG, "Original $ikof resolved from Room — email/storno stay disabled")
            return@withContext Result.Found(viaRoom, fromRoom = true)
        }
        // If the caller says we're offline AND we have no copy, that's the
        // OfflineNoCopy case rather than a generic failure.
        val message = (viaApi as? Result.Failed)?.message
        // By this point viaApi can only be Failed, because Found and NotFound already returned.
        // Its message is kept for the non-offline case.
        return@withContext if (likelyOffline) Result.OfflineNoCopy else Result.Failed(message)
    }

    private fun fromApi(ikof: String, timeoutS: Long): Result {
        return try {
            val call = JalvaViaApplication.instance.apiClient.invoiceService
                .getInvoiceByIkof(ikof)
            // The timeout is set on the call before execute(), so it bounds the whole request
            // rather than one connect or read phase. That is 3 s with the offline hint and 15 s
            // otherwise.
            call.timeout().timeout(timeoutS, TimeUnit.SECONDS)
            val response = call.execute()
            when {
                // This branch must stay ahead of the isSuccessful check. A 404 is also
                // unsuccessful and would otherwise become Failed, which triggers the Room
                // fallback.
                response.code() == 404 -> {
                    FileLogger.i(TAG, "Backend has no invoice for IKOF $ikof")
                    Result.NotFound
                }
                !response.isSuccessful -> {
                    FileLogger.e(TAG, "getInvoiceByIkof HTTP ${response.code()} for $ikof")
                    Result.Failed("HTTP ${response.code()}")
                }
                else -> {
                    // A 2xx response with no body or no data becomes Failed(null), so the caller
                    // still tries the local copy.
                    val invoice = response.body()?.data
                    if (invoice == null) {
                        FileLogger.e(TAG, "getInvoiceByIkof returned an empty body for $ikof")
                        Result.Failed(null)
                    } else {
                        FileLogger.i(TAG, "Original $ikof resolved from API: invoice ${invoice.id}")
                        Result.Found(invoice, fromRoom = false)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure to reach the server is the signal to try the local copy.
            FileLogger.e(TAG, "getInvoiceByIkof threw for $ikof: ${e.message}")
            Result.Failed(e.message)
        }
    }

    /**
     * Returns null when there is no session schema, no matching entity, or the DAO throws.
     */
    private suspend fun fromRoom(ikof: String): InvoiceListResponse? {
        val app = JalvaViaApplication.instance
        // Without a schema name no local lookup is attempted. The result then becomes
        // OfflineNoCopy or Failed, depending on the offline hint.
        if (app.sessionManager.getSchemaName().isNullOrBlank()) return null
        return try {
            val entity = app.offlineDatabase.offlineInvoiceDao().getByIkof(ikof)
            entity?.let { OfflineInvoiceMapper.toListResponse(it, app.offlineDatabase) }
        } catch (e: Exception) {
            FileLogger.w(TAG, "Room lookup failed for $ikof: ${e.message}")
            null
        }
    }
}
