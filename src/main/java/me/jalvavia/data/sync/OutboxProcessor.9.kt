package me.jalvavia.data.sync

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.database.entity.SyncOutbox
import me.jalvavia.data.model.sync.PushSyncEntryResult
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.clock.ClockSkewNotifier
import me.jalvavia.util.log.FileLogger

class OutboxProcessor private constructor(context: Context) {

    companion object {
        private const val TAG = "OutboxProcessor"

        /** Error categories that are rejected outright instead of retried. */
        private val FATAL_CATEGORIES = setOf(
            "VALIDATION", "JSON_PARSE", "FISCAL_ENGINE",
            "USB_LATENCY", "TCP_LATENCY", "USB_TCP_DIVERGENCE", "AMBIGUOUS_DEFAULT",
            "EXTERNAL_TERMINAL_UNAUTHORIZED", "EXTERNAL_TERMINAL_INACTIVE",
            "EXTERNAL_TERMINAL_REVOKED", "EXTERNAL_TERMINAL_MISMATCH",
            "EXTERNAL_HOST_MISMATCH", "EXTERNAL_TERMINAL_HOST_MISMATCH",
            "FISCAL_ORDINAL_OUT_OF_RANGE"
        )
    }

    private val offlineDatabase = OfflineDatabase.getInstance(context)

    private val _syncProgress = MutableStateFlow(SyncProgress())

    /**
     * Only CLOCK_SKEW_REJECT and TRANSIENT_RETRY get their own deposit branches in processResults.
     * A deposit classified as FATAL_REJECT or RETRYABLE_FAIL falls through to the generic
     * errorCategory check.
     */
    enum class DepositResultAction {
        CLOCK_SKEW_REJECT,
        TRANSIENT_RETRY,
        FATAL_REJECT,
        RETRYABLE_FAIL
    }

    /**
     * Renames the "type" key of each payment method to "paymentType" unless "paymentType" is
     * already present. Returns the input unchanged when it is blank or cannot be parsed.
     */
    private fun remapPaymentMethodsKey(paymentMethodsJson: String?): String? {
        if (paymentMethodsJson.isNullOrBlank()) return paymentMethodsJson
        return try {
            val listType = object : TypeToken<MutableList<MutableMap<String, Any?>>>() {}.type
            // With Any as the value type, Gson reads JSON numbers as Double, so an amount of 2 is
            // written back as 2.0. A top-level JSON null breaks the non-null declaration and lands
            // in the catch.
            val list: MutableList<MutableMap<String, Any?>> = Gson().fromJson(paymentMethodsJson, listType)
            for (map in list) {
                if (map.containsKey("type") && !map.containsKey("paymentType")) {
                    // remove returns the old value, so the key is moved rather than copied. A
                    // "type" holding null becomes a "paymentType" holding null.
                    map["paymentType"] = map.remove("type")
                }
            }
            Gson().toJson(list)
        } catch (e: Exception) {
            Log.w(TAG, "remapPaymentMethodsKey failed: ${e.message}")
            FileLogger.w(TAG, "remapPaymentMethodsKey failed: ${e.message}")
            // Fall back to the untouched input so a malformed list is still sent rather than
            // dropped.
            paymentMethodsJson
        }
    }

    // ========== PUSH RESULT PROCESSING ==========

    /**
     * Process backend batch results — classify each entry and route to appropriate terminal state.
     * Also persists FIC from invoice sync responses.
     */
    private suspend fun processResults(
        results: List<PushSyncEntryResult>,
        entries: List<SyncOutbox>
    ) {
        var synced = 0
        var failed = 0

        // Only entries that have a result are updated. Entries without one keep their current
        // status, and entries is used only for the ordinal-collision lookup.
        for (result in results) {
            try {
                // Async fiscalization: accepted by the backend, no FIC yet — park as 'awaiting_fic'.
                if (result.entityType == "invoice" && result.success && result.accepted == true && result.fic == null) {
                    // An entry parked as awaiting_fic counts toward syncedEntries even though it
                    // is not yet marked synced.
                    synced++
                    Log.i(TAG, "Accepted (async, no FIC yet): outbox=${result.outboxId} — parked awaiting_fic")
                    FileLogger.i(TAG, "Accepted (async, no FIC yet): outbox=${result.outboxId} — parked awaiting_fic")
                    offlineDatabase.syncOutboxDao().updateTransientFailure(
                        id = result.outboxId,
                        status = "awaiting_fic",
                        error = null
                    )
                    continue
                }

                if (result.success) {
                    synced++
                    Log.i(TAG, "Synced: outbox=${result.outboxId} fic=${result.fic}")
                    FileLogger.i(TAG, "Synced: outbox=${result.outboxId} fic=${result.fic}")
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = result.outboxId,
                        status = "synced",
                        fic = result.fic,
                        error = null
                    )
                    // fic can still be null here for non-invoice entities, or when accepted is not
                    // true.
                    persistFicOnInvoice(result.outboxId, result.fic)
                }
                // Ordinal collision: recover via handleOrdinalCollision when the entry and the
                // current ordinal are known, otherwise mark as failed and report it.
                else if (result.errorCategory == "ORDINAL_COLLISION") {
                    Log.w(TAG, "Ordinal collision: outbox=${result.outboxId}, currentOrdinal=${result.currentOrdinal}")
                    FileLogger.w(TAG, "Ordinal collision: outbox=${result.outboxId}, currentOrdinal=${result.currentOrdinal}")
                    val entry = entries.find { it.id == result.outboxId }
                    if (entry != null && result.currentOrdinal != null) {
                        handleOrdinalCollision(result.outboxId, entry.entityId, result.currentOrdinal)
                    } else {
                        offlineDatabase.syncOutboxDao().updateResult(
                            id = result.outboxId,
                            status = "failed",
                            error = "Ordinal collision but no recovery data",
                            errorCategory = result.errorCategory
                        )
                        ApiErrorHelper.reportOrdinalCollision(
                            context = "outbox_push_no_recovery_data",
                            invoiceId = null,
                            terminalId = null,
                            currentOrdinal = result.currentOrdinal,
                            pointOfIssue = null,
                            documentType = null,
                            errorMessage = "Ordinal collision but no recovery data (entry/currentOrdinal missing)",
                            outboxId = result.outboxId,
                            recovered = false
                        )
                    }
                }
                // Skipped entries (deposit failed for this fiscal day) — mark as failed.
                else if (result.skipped == true) {
                    Log.w(TAG, "Skipped (deposit failed): outbox=${result.outboxId}")
                    FileLogger.w(TAG, "Skipped (deposit failed): outbox=${result.outboxId}")
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = result.outboxId,
                        status = "failed",
                        error = "Skipped: deposit failed for this fiscal day"
                    )
                }
                // Deposit failures — clock-skew rejection.
                else if (result.entityType == "cash_deposit" &&
                    classifyFailedDepositResult(result.errorCode, result.errorCategory, result.code) == DepositResultAction.CLOCK_SKEW_REJECT) {
                    failed++
                    Log.e(TAG, "Deposit clock-skew ${result.code} → rejected: outbox=${result.outboxId}")
                    FileLogger.e(TAG, "Deposit clock-skew ${result.code} → rejected: outbox=${result.outboxId}")
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = result.outboxId, status = "rejected",
                        error = result.error,
                        errorCategory = result.code, deadLetterReason = "outbox_processor"
                    )
                    // The user is notified only after the rejection has been stored.
                    ClockSkewNotifier.notify(result.code, result.error)
                }
                // Deposit TCR-not-valid — transient, kept as failed so it is retried.
                else if (result.entityType == "cash_deposit" &&
                    classifyFailedDepositResult(result.errorCode, result.errorCategory, result.code) == DepositResultAction.TRANSIENT_RETRY) {
                    failed++
                    Log.w(TAG, "Deposit Code=11 (TCR not valid — transient): outbox=${result.outboxId}")
                    FileLogger.w(TAG, "Deposit Code=11 (TCR not valid — transient): outbox=${result.outboxId}")
                    // A transient failure keeps status failed so the entry is picked up again.
                    offlineDatabase.syncOutboxDao().updateTransientFailure(
                        id = result.outboxId,
                        status = "failed",
                        error = "TCR not valid (propagating on tax office, will retry)"
                    )
                }
                // Policy-based classification for standard sync failures
                else if (result.errorCategory in FATAL_CATEGORIES) {
                    failed++
                    Log.e(TAG, "Rejected (fatal): outbox=${result.outboxId} error=${result.error}")
                    FileLogger.e(TAG, "Rejected (fatal): outbox=${result.outboxId} error=${result.error}")
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = result.outboxId,
                        status = "rejected",
                        error = result.error,
                        errorCategory = result.errorCategory,
                        deadLetterReason = "outbox_processor"
                    )
                } else {
                    failed++
                    Log.w(TAG, "Failed (retryable): outbox=${result.outboxId} error=${result.error}")
                    FileLogger.w(TAG, "Failed (retryable): outbox=${result.outboxId} error=${result.error}")
                    offlineDatabase.syncOutboxDao().updateResult(
                        id = result.outboxId,
                        status = "failed",
                        error = result.error,
                        errorCategory = result.errorCategory
                    )
                }
            } catch (e: Exception) {
                // One bad result is logged and skipped. The loop carries on, and that entry keeps
                // whatever status it had before.
                Log.e(TAG, "Error processing result for outbox ${result.outboxId}", e)
                FileLogger.e(TAG, "Error processing result for outbox ${result.outboxId}", e)
            }
        }

        // Progress is written only when at least one result was counted.
        if (synced > 0 || failed > 0) {
            _syncProgress.value = _syncProgress.value.copy(
                syncedEntries = _syncProgress.value.syncedEntries + synced,
                failedEntries = _syncProgress.value.failedEntries + failed
            )
        }
    }

}
