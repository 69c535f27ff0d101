package me.jalvavia.data.sync

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.VatStatusFlagStore
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceResponse
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.data.sales.InvoiceRequestBuilder
import me.jalvavia.data.sales.StornoComposition
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.FiscalErrorParser
import me.jalvavia.util.log.FileLogger

/**
 * Issues a fiscal storno:
 *
 * - Pulls detail by IKOF (Room if the row's invoice lines are populated, else
 *   the `getInvoiceByIkof` API).
 * - Online-only — the storno is refused while the connectivity probe reports offline.
 * - [StornoOutcome.RoutedSuccess] is returned when the storno was routed to the
 *   main terminal and confirmed there; [StornoOutcome.HttpError.outcomeKnown]
 *   is false when the server's outcome is not known.
 * - onRouted fires once the server accepts the storno for routing.
 */
class InvoiceCancellationService(
    private val invoiceService: InvoiceService,
    private val offlineDatabase: OfflineDatabase,
    private val sessionManager: SessionManager,
    private val invoiceRequestBuilder: InvoiceRequestBuilder,
    private val routingPoller: RoutingPoller,
    private val vatStatusFlag: VatStatusFlagStore,
) {

    sealed class StornoOutcome {
        /** Server returned the storno invoice directly. */
        data class Success(val storno: InvoiceResponse) : StornoOutcome()

        /**
         * Storno that was routed to the main terminal and the main
         * confirmed SUCCESS. Distinct from [Success] because no
         * [InvoiceResponse] is produced locally.
         */
        data class RoutedSuccess(val invoiceNumber: String?) : StornoOutcome()

        /** Pre-flight failure: offline, missing detail record, or missing fields. */
        data class MissingData(val reason: String) : StornoOutcome()

        /**
         * HTTP error from the server.
         *
         * @property outcomeKnown true if we have a definite picture of what
         *   the server did on its side; false when the response body was
         *   empty or the routed storno timed out or reported an unknown status.
         */
        data class HttpError(
            val message: String,
            val outcomeKnown: Boolean = true,
        ) : StornoOutcome()

        /** Local exception (timeout, parse, etc.). */
        data class Failure(val message: String, val cause: Throwable?) : StornoOutcome()
    }

    companion object {
        private const val TAG = "InvoiceCancellation"
        /**
         * This applies only to the getInvoiceByIkof detail call. The createInvoice POST runs
         * without this override.
         */
        private const val DETAIL_API_TIMEOUT_S = 15L
    }

    /**
     * @param invoice the originating invoice from the history list.
     * @param posTerminalId passed to `buildStorno`.
     * @param settleIssuingWaiter forwarded into [StornoComposition].
     * @param onRouted called once the server accepts the storno with a correlationId.
     */
    suspend fun cancel(
        invoice: InvoiceListResponse,
        posTerminalId: Int,
        settleIssuingWaiter: Boolean = false,
        onRouted: () -> Unit = {},
    ): StornoOutcome = withContext(Dispatchers.IO) {
        // Guard: storno requires online connection
        if (JalvaViaApplication.instance.connectivityProbe.isOffline.value) {
            // This is checked before detail resolution, so no Room or network work happens while
            // the probe reports offline.
            FileLogger.w(TAG, "Storno BLOCKED: offline")
            return@withContext StornoOutcome.MissingData(
                "Storniranje nije moguće offline. Provjerite konekciju i pokušajte ponovo."
            )
        }
        try {
            // Detail resolution — the storno body needs the full invoice lines,
            // resolved by IKOF. A miss kills the storno.
            val detail = resolveDetail(invoice) ?: return@withContext StornoOutcome.MissingData(
                "Ne mogu da povučem detalje računa za storno. Provjerite konekciju."
            )

            FileLogger.i(TAG, "Storno START: invoiceId=${detail.id}, invNum=${detail.invoiceNumber}, " +
                "hasBU=${detail.businessUnit != null}, hasIKOF=${detail.montenegroInvoice?.ikof != null}, " +
                "lineCount=${detail.invoiceLines?.size ?: 0}")
            if (settleIssuingWaiter) {
                FileLogger.i(
                    TAG,
                    "Storno settleIssuingWaiter=true issuer=${invoice.createdByUserId} " +
                        "actor=${sessionManager.getUserId()}"
                )
            }

            // Build the storno request via the shared request builder.
            val request = invoiceRequestBuilder.buildStorno(
                StornoComposition(
                    detail,
                    posTerminalId,
                    settleIssuingWaiter,
                )
            )
            // buildStorno returns null when business unit, IKOF or lines are missing. Nothing has
            // been sent yet, so this is a pre-flight MissingData.
            if (request == null) {
                FileLogger.e(TAG, "Storno FAILED: missing required fields on invoice ${detail.id} " +
                    "(hasBU=${detail.businessUnit != null}, hasIKOF=${detail.montenegroInvoice?.ikof != null}, " +
                    "hasLines=${detail.invoiceLines != null})")
                return@withContext StornoOutcome.MissingData(
                    "missing required fields (businessUnit / IKOF / lineItems)"
                )
            }

            FileLogger.i(TAG, "Storno POST /api/fiscal/invoices for ${detail.invoiceNumber} " +
                "(IKOF=${request.iicRef})")

            // Blocking call; cancel() already runs on Dispatchers.IO.
            val httpResponse = invoiceService.createInvoice(request).execute()
            if (!httpResponse.isSuccessful) {
                // errorBody() can be read only once, so the raw text is kept here and reused for
                // both the message and the VAT-status checks.
                val rawBody = httpResponse.errorBody()?.string()
                val errMsg = ApiErrorHelper.parseApiErrorBody(rawBody, "HTTP ${httpResponse.code()}")
                FileLogger.e(TAG, "Storno HTTP error: $errMsg")
                // A VAT-status mismatch rejection raises the VAT status flag,
                // with no previous claim passed to refusedClaim.
                if (FiscalErrorParser.isVatStatusMismatch(rawBody)) {
                    // This runs only on the non-2xx path. The storno still returns HttpError
                    // whatever the flag store does with the rejection.
                    vatStatusFlag.onCode44Rejection(
                        FiscalErrorParser.extractCisFaultCode(rawBody),
                        FiscalErrorParser.hasVatStatusMismatchMarker(rawBody),
                        FiscalErrorParser.extractVatStatusMismatchAction(rawBody),
                        VatStatusOnlineOnly.refusedClaim(
                            FiscalErrorParser.extractTaxOfficeInVat(rawBody),
                            null,
                        ),
                        FiscalErrorParser.extractPayloadMessage(rawBody),
                        sessionManager.getSchemaName(),
                    )
                }
                // outcomeKnown keeps its default of true, since the server gave a definite
                // rejection.
                return@withContext StornoOutcome.HttpError(errMsg)
            }

            // Inspect correlation marker before treating 2xx as success.
            val storno = httpResponse.body()?.data
                ?: return@withContext StornoOutcome.HttpError(
                    "response body empty", outcomeKnown = false,
                )
            val corrId = storno.correlationId
            // Only accepted == true with a non-blank correlationId counts as routed. A null
            // accepted or a blank id falls through to the direct-success path, and the body is
            // treated as the storno itself.
            if (storno.accepted == true && !corrId.isNullOrBlank()) {
                FileLogger.i(TAG, "Storno ROUTED to main — polling corrId=$corrId")
                // This fires before polling, so onRouted has already run even when the poll later
                // fails, times out or throws.
                onRouted()
                // Timeout and Unknown return outcomeKnown = false because the main terminal may
                // still have fiscalised the storno. A blind retry could issue a second storno, so
                // the user is told to check the invoice list first.
                return@withContext when (val result = routingPoller.poll(corrId)) {
                    is RoutingPoller.Result.Success -> {
                        FileLogger.i(
                            TAG,
                            "Routed storno SUCCESS: invNum=${result.response.invoiceNumber}",
                        )
                        // Fold the main-assigned storno ordinal into the local counter.
                        foldStornoOrdinalIntoCounter(result.response.invoiceNumber)
                        // invoiceNumber may be null here. The fold then logs a parse-skip and the
                        // counter is not advanced.
                        StornoOutcome.RoutedSuccess(invoiceNumber = result.response.invoiceNumber)
                    }
                    is RoutingPoller.Result.Failed -> {
                        val msg = result.response.error ?: "Glavni terminal je odbio storniranje"
                        FileLogger.e(TAG, "Routed storno FAILED (corrId=$corrId): $msg")
                        StornoOutcome.HttpError(msg)
                    }
                    is RoutingPoller.Result.Timeout -> {
                        FileLogger.e(TAG, "Routed storno TIMEOUT (corrId=$corrId)")
                        StornoOutcome.HttpError(
                            message = "Glavni terminal ne odgovara — provjerite spisak računa prije ponovnog pokušaja",
                            outcomeKnown = false,
                        )
                    }
                    is RoutingPoller.Result.Unknown -> {
                        FileLogger.e(TAG, "Routed storno UNKNOWN status=${result.status} (corrId=$corrId)")
                        StornoOutcome.HttpError(
                            "Nepoznat status sa glavnog terminala (${result.status})",
                            outcomeKnown = false,
                        )
                    }
                }
            }

            FileLogger.i(TAG, "Storno SUCCESS: invNum=${storno.invoiceNumber}")
            // Parity with the routed-success path — fold the storno
            // ordinal into the local counter.
            foldStornoOrdinalIntoCounter(storno.invoiceNumber)
            StornoOutcome.Success(storno)
        } catch (e: Exception) {
            FileLogger.e(TAG, "Storno exception", e)
            StornoOutcome.Failure(e.message ?: "Unknown error", e)
        }
    }

    /**
     * Advance the local storno counter to the ordinal parsed out of
     * [storneInvoiceNumber]. Best-effort — failures are only logged.
     */
    private suspend fun foldStornoOrdinalIntoCounter(storneInvoiceNumber: String?) {
        try {
            val res = foldServerOrdinalIntoCounter(offlineDatabase, storneInvoiceNumber)
            // A null result means the invoice number (possibly null) could not be parsed, and the
            // counter is left untouched.
            if (res == null) {
                FileLogger.w(
                    TAG,
                    "Storno ordinal fold skipped: could not parse invoice number " +
                        "'$storneInvoiceNumber' — local counter NOT advanced",
                )
                return
            }
            val tcr = res.tcr
            val year = res.year
            val ordinal = res.ordinal
            // Zero rows means no counter row exists for this tcr/year. Nothing is raised, and the
            // breadcrumb below is emitted only when a row actually moved.
            if (res.rowsUpdated == 0) {
                FileLogger.w(
                    TAG,
                    "Storno ordinal fold no-op: counter row $tcr/$year absent " +
                        "(unseeded; hydration will reconcile)",
                )
            } else {
                FileLogger.i(TAG, "Storno ordinal folded into counter: $tcr/$year ≥ $ordinal")
                // Breadcrumb for the fold; skipped on the rowsUpdated==0 path.
                ApiErrorHelper.breadcrumbStornoOrdinalFold(tcr, year, ordinal, storneInvoiceNumber)
            }
        } catch (e: Exception) {
            // All fold errors are swallowed so that counter bookkeeping cannot turn a completed
            // storno into a failure.
            FileLogger.w(TAG, "Failed to fold storno ordinal into counter: ${e.message}")
        }
    }

    /**
     * Resolve the detail record for [InvoiceListResponse] by IKOF — never by
     * invoice id. Returns null when there is no IKOF or when the Room row
     * lacks invoice lines and the API lookup fails; the caller must kill
     * the storno when this returns null.
     */
    private suspend fun resolveDetail(invoice: InvoiceListResponse): InvoiceListResponse? {
        val ikof = invoice.montenegroInvoice?.ikof
        // Detail is looked up by IKOF only. Without one there is no key, so the caller aborts the
        // storno.
        if (ikof.isNullOrBlank()) {
            FileLogger.w(TAG, "No IKOF on list-level invoice — cannot resolve detail")
            return null
        }

        // Fast path: Room has the IKOF AND its invoice lines are populated.
        // Skipped when there is no schema name.
        var roomRow: OfflineInvoice? = null
        // Without a schema name the Room lookup is skipped and resolution goes straight to the
        // API.
        val local = if (sessionManager.getSchemaName().isNullOrBlank()) {
            null
        } else {
            try {
                // A Room exception counts as a miss and does not abort. The API is still tried.
                offlineDatabase.offlineInvoiceDao().getByIkof(ikof)?.let {
                    roomRow = it
                    OfflineInvoiceMapper.toListResponse(it, offlineDatabase)
                }
            } catch (e: Exception) {
                FileLogger.w(TAG, "Room lookup failed: ${e.message}")
                null
            }
        }
        // A Room row whose invoice lines are null or empty is not usable for a storno body, so the
        // API is tried even on a hit.
        if (local != null && !local.invoiceLines.isNullOrEmpty()) {
            FileLogger.i(TAG, "Storno detail loaded from Room (instant): ${roomRow?.invoiceNumber}")
            return local
        }
        if (local != null) {
            FileLogger.w(TAG, "Room hit for $ikof but no invoiceLines — falling through to API")
        }

        // Fetch the invoice with its lines by IKOF; no list fallback.
        return try {
            // Blocking API call — cancel() already runs on Dispatchers.IO.
            val call = invoiceService.getInvoiceByIkof(ikof)
            // Explicit per-call timeout for the detail lookup.
            call.timeout().timeout(DETAIL_API_TIMEOUT_S, TimeUnit.SECONDS)
            val response = call.execute()
            if (response.isSuccessful) {
                val body = response.body()?.data
                if (body == null) {
                    FileLogger.e(TAG, "getInvoiceByIkof returned empty body — cannot resolve detail")
                    null
                } else if (!body.invoiceLines.isNullOrEmpty()) {
                    body
                } else {
                    FileLogger.e(TAG, "getInvoiceByIkof returned no invoiceLines for $ikof — cannot resolve detail")
                    null
                }
            } else {
                FileLogger.e(TAG, "getInvoiceByIkof HTTP ${response.code()} — cannot resolve detail")
                null
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "getInvoiceByIkof failed (${e.message}) — cannot resolve detail")
            null
        }
    }
}
