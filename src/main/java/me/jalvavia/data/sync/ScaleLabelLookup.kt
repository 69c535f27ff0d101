package me.jalvavia.data.sync

import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.jalvavia.data.model.Product
import me.jalvavia.data.model.sync.SyncProduct
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.data.sales.scaleNumberOfSku

/**
 * Resolves a scanned scale-label code to the product that owns its scale
 * number, delivering that product's id / name / measure-unit code.
 *
 * Online, the backend is asked first:
 * - Backend owner → found.
 * - `404` with `PRODUCT_NOT_FOUND` → not found, definitively.
 * - Offline, transport failure, timeout or any other non-2xx → local fallback
 *   over the loaded menu and the cached price-list catalogs (source
 *   "local(offline)" / "local(timeout)" / "local(network)" / "local(http_…)");
 *   a local miss → not found.
 */
class ScaleLabelLookup(
    private val invoiceService: InvoiceService,
    /** Connectivity, re-read per resolve. */
    private val isOffline: () -> Boolean,
    /** Offline fallback catalog, re-read per resolve. */
    private val cachedCatalog: () -> CachedCatalog?,
) {
    /**
     * unitCode stays null when neither the backend nor the cached unit catalog supplies a code.
     */
    data class Owner(val id: Int, val name: String, val unitCode: String?)

    /** Where an answer came from — "backend" live, "local" from cache, with a reason when degraded. */
    data class Source(val label: String, val fallbackReason: String? = null) {
        /**
         * For example, Source("local", "timeout") prints as "local(timeout)" and Source("backend")
         * prints as "backend".
         */
        override fun toString(): String =
            if (fallbackReason == null) label else "$label($fallbackReason)"
    }

    sealed class Result {
        /** Which surface answered. */
        abstract val source: Source

        data class Found(val owner: Owner, override val source: Source) : Result()

        /** Nobody owns the number (explicitly by the backend, or a local miss). */
        data class NotFound(override val source: Source) : Result()
    }

    suspend fun resolve(scaleCode: String, loaded: List<Product>): Result =
        withContext(Dispatchers.IO) {
            // Checked before building the call, so no request is attempted while offline.
            if (isOffline()) return@withContext resolveLocally(scaleCode, loaded, "offline")

            val response = try {
                val call = invoiceService.getProductByScaleCode(scaleCode)
                // Set before execute() so the 3 s bound covers the whole call, not just connect or
                // read.
                call.timeout().timeout(ONLINE_LOOKUP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                call.execute()
            } catch (e: CancellationException) {
                // Structured cancellation (the caller went away): rethrow
                // rather than resolving a dead caller to a fallback answer.
                throw e
            } catch (e: InterruptedIOException) {
                // timeout() surfaces its fire as an InterruptedIOException.
                return@withContext resolveLocally(scaleCode, loaded, "timeout")
            } catch (e: Exception) {
                return@withContext resolveLocally(scaleCode, loaded, "network")
            }

            // A 2xx with no data payload falls through to the else branch and ends up in the local
            // fallback as "http_2xx".
            val body = response.body()?.data
            if (response.isSuccessful && body != null) {
                val unitCode = body.measureUnit?.code
                Result.Found(
                    Owner(body.id, body.name ?: loaded.find { it.id == body.id }?.name ?: "", unitCode),
                    Source("backend"),
                )
            } else {
                val code = response.code()
                // Reading the error body can throw; a null body never counts as definitive, so it
                // falls back locally.
                val errorBody = runCatching { response.errorBody()?.string() }.getOrNull()
                if (isNoScaleOwnerAnswer(code, errorBody)) {
                    Result.NotFound(Source("backend"))
                } else {
                    // A 503, for example, answers from cache with source "local(http_503)".
                    resolveLocally(scaleCode, loaded, "http_${response.code()}")
                }
            }
        }

    private fun resolveLocally(scaleCode: String, loaded: List<Product>, reason: String): Result {
        val source = Source("local", reason)
        val scaleNumber = scaleNumberOfSku(scaleCode)
            ?: return Result.NotFound(source) // unlabeled-format code — nothing local can answer
        // The catalog is read here on each resolve; a null catalog leaves only the loaded menu as
        // candidates.
        val owner = localScaleOwner(scaleCandidates(loaded, cachedCatalog()), scaleNumber)
            ?: return Result.NotFound(source)
        return Result.Found(
            Owner(owner.id, owner.name, owner.unitCode),
            source,
        )
    }

    data class CachedCatalog(
        /** Cached price-list catalogs: price list key → products. */
        val priceListProducts: Map<String, List<SyncProduct>>,
        /** measureUnitId → code, for units the menu's inline `measureUnit` doesn't carry. */
        val unitCodes: Map<Int, String>,
    )

    companion object {
        /** Bounds the online lookup so a scan never hangs on a dead link. */
        const val ONLINE_LOOKUP_TIMEOUT_MS = 3_000L
    }
}
