package me.jalvavia.data.sync

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.TerminalConfigStore
import me.jalvavia.data.local.VatStatusFlagStore
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.invoice.InvoiceResponse
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.data.sync.fiscal.PreSignService
import me.jalvavia.util.FiscalErrorParser
import me.jalvavia.util.log.FileLogger

/**
 * Sends every new invoice: online (POST fiscal/invoices, proformas to invoices), routed to the
 * main terminal (then [pollRouting]), or, with the OFFLINE module on, pre-signed here and queued
 * in the outbox when the backend can't be reached. A sale refused for the company's PDV status
 * (Code 44) raises [vatStatusFlag]; while it is up, sales are issued online only.
 */
class InvoiceSubmissionService(
    private val invoiceService: InvoiceService,
    internal val sessionManager: SessionManager,
    private val terminalConfigStore: TerminalConfigStore,
    internal val offlineDataStore: OfflineDataStore,
    internal val offlineDatabase: OfflineDatabase,
    internal val preSignService: PreSignService,
    private val routingPoller: RoutingPoller,
    private val connectivityProbe: ConnectivityProbe,
    private val vatStatusFlag: VatStatusFlagStore,
    private val vatStatusSignerCheck: VatStatusSignerCheck,
) {

    companion object {
        private const val TAG = "InvoiceSubmission"
        private const val ONLINE_TIMEOUT_S = 2L
    }

    /**
     * Submits [request] once; [occurrence] is the idempotency key of this attempt, also used for the
     * outbox entry when the sale is queued.
     */
    suspend fun submit(request: InvoiceRequest, occurrence: String): InvoiceSubmissionOutcome =
        withContext(Dispatchers.IO) {
            val schema = sessionManager.getSchemaName().orEmpty()
            val offlineModule = terminalConfigStore.isOfflineModeEnabled
            val onlineOnlyType = isRoutedOrOnlineOnlyRequest(request)
            val posture = OfflinePosture(
                offlineModule, vatStatusFlag.activeFor(schema)?.takeIf { VatStatusOnlineOnly.flagAppliesTo(request.invType) },
            )
            val cashSale = request.paymentItems.orEmpty().all { it.type.uppercase() in CASH_PAYMENT_TYPES }
            if (VatStatusOnlineOnly.shouldHoldForUnsyncedInitialDeposit(
                    posture.forcedOnlineByVatStatus, onlineOnlyType, cashSale, countUnsyncedInitialDeposits(request, schema))
            ) return@withContext InvoiceSubmissionOutcome.Rejected.Held(VatStatusOnlineOnly.HELD_DEPOSIT_MESSAGE)
            if (VatStatusOnlineOnly.shouldHoldForUnsyncedOfflineInvoices(
                    posture.forcedOnlineByVatStatus, onlineOnlyType,
                    offlineDatabase.syncOutboxDao().countUnsyncedInvoicesUnderTcr(schema, null))
            ) return@withContext InvoiceSubmissionOutcome.Rejected.Held(VatStatusOnlineOnly.HELD_SALE_MESSAGE)
            // Proformas are not fiscal and table/routed documents need the backend: online only.
            if (!posture.offlineAllowed || request.invType == "PROFORMA" || onlineOnlyType) {
                if (offlineModule && request.invType != "PROFORMA" && countUnsyncedInitialDeposits(request, schema) > 0) {
                    return@withContext InvoiceSubmissionOutcome.Rejected.Held(
                        "Početni depozit još nije poslat — sačekajte sinhronizaciju pa pokušajte ponovo."
                    )
                }
                val outcome = (sendOnline(request, null, fallBackOffline = false) as Sent.Done).outcome
                val noConnection = (outcome as? InvoiceSubmissionOutcome.Online.Failed)?.takeIf { it.httpStatus == 0 }
                    ?.let { VatStatusOnlineOnly.noConnectionError(posture, it.outcomeUnknown, onlineOnlyType) }
                return@withContext if (noConnection != null) {
                    (outcome as InvoiceSubmissionOutcome.Online.Failed).copy(fiscalError = noConnection)
                } else outcome
            }
            if (connectivityProbe.isOfflineExpired) {
                return@withContext InvoiceSubmissionOutcome.Rejected.OfflineExpired(
                    "Uređaj je van mreže duže od 24 sata — povežite se na internet da biste izdavali račune."
                )
            }
            val preSignRequest = request.toPreSignRequest()
            val reason = when {
                connectivityProbe.isOffline.value -> OfflineReason.NETWORK_DOWN
                countUnsyncedInitialDeposits(request, schema) > 0 -> OfflineReason.UNSYNCED_DEPOSIT
                offlineDatabase.syncOutboxDao().countUnsynced(schema) > 0 -> OfflineReason.UNSYNCED_OUTBOX
                else -> null
            }
            val preSigned = try {
                preSignService.preSign(preSignRequest)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FileLogger.e(TAG, "Pre-sign failed: ${e.message}", e)
                // Online the backend signs it; offline nothing can.
                if (reason == null) return@withContext (sendOnline(request, null, fallBackOffline = false) as Sent.Done).outcome
                return@withContext InvoiceSubmissionOutcome.Rejected.FatalError(
                    e.message ?: "Potpisivanje računa nije uspjelo", e
                )
            }
            if (reason != null) return@withContext queue(request, preSignRequest, preSigned, reason, occurrence, schema)
            request.preSignedOrdinal = preSigned.ordinal
            request.preSignedInvoiceNumber = preSigned.invoiceNumber
            request.preSignedIkof = preSigned.ikof
            request.preSignedIic = preSigned.iic
            request.signedXml = preSigned.signedXml
            val outcome = when (val sent = sendOnline(request, preSigned, fallBackOffline = true)) {
                is Sent.Fallback -> return@withContext queue(request, preSignRequest, preSigned, sent.reason, occurrence, schema)
                is Sent.Done -> sent.outcome
            }
            if (outcome is InvoiceSubmissionOutcome.Online.Success) {
                mirrorLocally(request, preSignRequest, preSigned, outcome.response, schema)
            }
            outcome
        }

    /** Waits for the main terminal's answer on a routed sale. */
    suspend fun pollRouting(
        correlationId: String,
        preSigned: PreSignService.PreSignedInvoice?,
    ): InvoiceSubmissionOutcome = when (val result = routingPoller.poll(correlationId)) {
        is RoutingPoller.Result.Success -> InvoiceSubmissionOutcome.Online.RoutedSuccess(result.response, preSigned)
        is RoutingPoller.Result.Failed -> InvoiceSubmissionOutcome.Online.RoutedFailed(result.response)
        is RoutingPoller.Result.Unknown -> InvoiceSubmissionOutcome.Rejected.UnknownRoutingStatus(result.status)
        RoutingPoller.Result.Timeout -> InvoiceSubmissionOutcome.Rejected.RoutingTimeout
    }

    /** With the OFFLINE module on an unanswered sale is queued, never looked up. */
    fun asksAboutUnansweredSales(): Boolean = !terminalConfigStore.isOfflineModeEnabled

    /** Asks pos-be (GET fiscal/sale-outcome/{key}) whether the unanswered sale was issued. */
    suspend fun lookUpUnansweredSale(key: String): UnansweredSaleAnswer = withContext(Dispatchers.IO) {
        try {
            val resp = invoiceService.getSaleOutcome(key).execute()
            UnansweredSaleLookup.interpret(resp.code(), resp.body()?.data)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UnansweredSaleAnswer.Unavailable(e.javaClass.simpleName)
        }
    }

    /** The unanswered sale turned out issued: it is recorded like an online success. */
    suspend fun onUnansweredSaleFound(request: InvoiceRequest, response: InvoiceResponse) {
        FileLogger.i(TAG, "Unanswered sale found issued: ${response.invoiceNumber} (key=${request.offlineIdempotencyKey})")
    }

    /** An online answer, or a failure that the OFFLINE module turns into a queued sale. */
    private sealed interface Sent {
        class Done(val outcome: InvoiceSubmissionOutcome) : Sent
        class Fallback(val reason: OfflineReason) : Sent
    }

    private fun sendOnline(
        request: InvoiceRequest,
        preSigned: PreSignService.PreSignedInvoice?,
        fallBackOffline: Boolean,
    ): Sent {
        val call = if (request.invType == "PROFORMA") invoiceService.createProformaInvoice(request)
        else invoiceService.createInvoice(request)
        if (fallBackOffline) call.timeout().timeout(ONLINE_TIMEOUT_S, TimeUnit.SECONDS)
        val response = try {
            call.execute()
        } catch (e: Exception) {
            if (fallBackOffline) {
                val timedOut = e is java.io.InterruptedIOException
                FileLogger.w(TAG, "Online submit failed (${e.javaClass.simpleName}) — queueing offline")
                return Sent.Fallback(if (timedOut) OfflineReason.ONLINE_TIMEOUT else OfflineReason.NETWORK_ERROR)
            }
            val unknown = RequestOutcomeClassifier.isOutcomeUnknown(e)
            FileLogger.w(TAG, "Online submit threw ${e.javaClass.simpleName} (outcomeUnknown=$unknown): ${e.message}")
            return Sent.Done(InvoiceSubmissionOutcome.Online.Failed(
                FiscalErrorParser.FiscalError(
                    code = null,
                    message = "Nema odgovora od servera",
                    details = e.message,
                    isRetryable = true,
                ),
                0,
                null,
                outcomeUnknown = unknown,
            ))
        }
        val body = response.body()?.data
        val schema = sessionManager.getSchemaName()
        if (response.isSuccessful && body != null) {
            if (body.accepted == true && body.correlationId != null) {
                return Sent.Done(InvoiceSubmissionOutcome.Online.Routed(body.correlationId, preSigned))
            }
            vatStatusSignerCheck.onOnlineSuccess(body.fic, schema, VatStatusOnlineOnly.claimFromSignedXml(request.signedXml))
            return Sent.Done(InvoiceSubmissionOutcome.Online.Success(body, preSigned))
        }
        val errorBody = runCatching { response.errorBody()?.string() }.getOrNull()
        if (FiscalErrorParser.isVatStatusMismatch(errorBody)) {
            vatStatusFlag.onCode44Rejection(
                FiscalErrorParser.extractCisFaultCode(errorBody),
                FiscalErrorParser.hasVatStatusMismatchMarker(errorBody),
                FiscalErrorParser.extractVatStatusMismatchAction(errorBody),
                VatStatusOnlineOnly.refusedClaim(
                    FiscalErrorParser.extractTaxOfficeInVat(errorBody),
                    VatStatusOnlineOnly.claimFromSignedXml(request.signedXml),
                ),
                FiscalErrorParser.extractPayloadMessage(errorBody),
                schema,
            )
        }
        if (fallBackOffline && response.code() >= 500) {
            FileLogger.w(TAG, "Online submit HTTP ${response.code()} — queueing offline")
            return Sent.Fallback(OfflineReason.ONLINE_HTTP_ERROR)
        }
        return Sent.Done(InvoiceSubmissionOutcome.Online.Failed(
            FiscalErrorParser.parseErrorResponse(errorBody),
            response.code(),
            errorBody,
        ))
    }

    private suspend fun queue(
        request: InvoiceRequest,
        preSignRequest: PreSignService.PreSignRequest,
        preSigned: PreSignService.PreSignedInvoice,
        reason: OfflineReason,
        occurrence: String,
        schema: String,
    ): InvoiceSubmissionOutcome {
        val terminalId = request.posTerminalId.takeIf { it > 0 } ?: sessionManager.getTerminalId()
        val (signed, localId, outboxId) = offlineDatabase.withTransaction {
            routeToOutboxTransaction(preSigned, preSignRequest, terminalId, schema, request, occurrence)
        }
        FileLogger.i(TAG, "Queued offline ${signed.invoiceNumber} (reason=${reason.name}, outboxId=$outboxId)")
        return InvoiceSubmissionOutcome.Offline.Pending(
            invoiceId = localId,
            invoiceNumber = signed.invoiceNumber,
            ikof = signed.ikof,
            iic = signed.iic,
            fic = null,
            issueDatetime = signed.issueDatetime,
            qrUrl = signed.qrUrl,
            totalPrice = signed.totalPrice.toDouble(),
            outboxId = outboxId,
            preSigned = signed,
            reason = reason,
        )
    }

    /** Keeps the online sale in the local store too, so the offline chain and lists include it. */
    private suspend fun mirrorLocally(
        request: InvoiceRequest,
        preSignRequest: PreSignService.PreSignRequest,
        preSigned: PreSignService.PreSignedInvoice,
        response: InvoiceResponse,
        schema: String,
    ) {
        try {
            val terminalId = request.posTerminalId.takeIf { it > 0 } ?: sessionManager.getTerminalId()
            val local = offlineInvoiceFor(preSigned, preSignRequest, terminalId, schema, request)
                .copy(invoiceNumber = response.invoiceNumber ?: preSigned.invoiceNumber, fic = response.fic)
            saveOnlineInvoiceLocally(local, request, preSigned)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileLogger.w(TAG, "Local copy of online invoice ${response.invoiceNumber} failed: ${e.message}")
        }
    }

    private fun InvoiceRequest.toPreSignRequest() = PreSignService.PreSignRequest(
        operatorUserId = sessionManager.getUserId(),
        operatorCode = sessionManager.getFiscalCode(),
        invType = invType,
        lineItems = lineItems.orEmpty().map { it.toPreSignLineInput() },
        paymentItems = paymentItems.orEmpty().map {
            PreSignService.PaymentItemInput(it.type, it.amount.toDouble(), it.advanceInvoiceIic, it.companyCardNumber)
        },
        issueDatetime = issueDatetime,
        customerName = customerName,
        customerIdNumber = customerIdNumber,
        customerIdentificationType = customerIdentificationType,
        customerTaxCardNumber = customerTaxCardNumber,
        customerAddress = customerAddress,
        customerCity = customerCity,
        customerCountry = customerCountry,
        iicRef = iicRef,
        originalIssueDateTime = originalIssueDateTime,
        payDeadline = payDeadline,
        taxPeriod = taxPeriod,
        supplyDate = supplyDate,
        notes = notes,
    )
}
