package me.jalvavia.data.sync

import android.util.Log
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.model.sync.FicStatusRequest
import me.jalvavia.data.remote.SyncService
import me.jalvavia.util.log.FileLogger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Background worker that drains the sync_outbox through the backend.
 */
class OutboxProcessor(
    private val syncService: SyncService,
    private val offlineInvoiceRepository: OfflineInvoiceRepository,
    private val offlinePaymentRepository: OfflinePaymentRepository,
    private val offlineShiftRepository: OfflineShiftRepository,
    private val offlineDocumentRepository: OfflineDocumentRepository,
    private val offlineDatabase: OfflineDatabase,
    private val invoiceRepository: InvoiceRepository,
    private val sessionManager: SessionManager,
    private val authDownEvents: me.jalvavia.util.auth.AuthDownEvents,
    private val drainMutex: Mutex
) {

    companion object {
        private const val TAG = "OutboxProcessor"
        private const val FIC_STALE_TIMEOUT_MS = 30 * 60 * 1000L // 30 minutes
    }

    /**
     * Poll the backend for FIC values on entries that are in awaiting_fic status.
     * Acquires the drain mutex to avoid racing with an in-progress drain.
     */
    private suspend fun pollAwaitingFicEntries() {
        // Kotlin's Mutex is not reentrant, so calling this while already holding drainMutex
        // suspends forever. withLock is inline, so each bare return below leaves the whole
        // function and still releases the lock.
        drainMutex.withLock {
            // Without a schema name nothing is polled.
            val schemaName = sessionManager.getSchemaName() ?: return
            try {
                val awaiting = offlineDatabase.syncOutboxDao().getAwaitingFic(schemaName)
                if (awaiting.isEmpty()) return

                // Build IKOF → outboxId mapping.
                // Only map IKOFs for invoice entries (entityId must exist in offline_invoices).
                val ikofToOutboxId = mutableMapOf<String, Long>()
                for (entry in awaiting) {
                    val invoice = offlineDatabase.offlineInvoiceDao().getById(entry.entityId)
                    if (invoice != null) {
                        // Two entries sharing an IKOF map to the later one. The earlier one gets
                        // no poll result and can only leave awaiting_fic through stale detection.
                        ikofToOutboxId[invoice.ikof] = entry.id
                    }
                }
                // If no IKOFs to poll, skip.
                if (ikofToOutboxId.isEmpty()) return

                // At most 50 IKOFs per request
                val ikofList = ikofToOutboxId.keys.toList().take(50)

                Log.i(TAG, "FIC poll: checking ${ikofList.size} awaiting entries")
                FileLogger.i(TAG, "FIC poll: checking ${ikofList.size} awaiting entries")

                // Only the first 50 IKOFs are sent. The rest get no result this pass but are still
                // checked for staleness below.
                val request = FicStatusRequest(ikofs = ikofList)
                val response = syncService.ficStatus(request).execute()
                val body = if (response.isSuccessful) response.body()?.data else null

                // A failed or empty response returns before stale detection, so entries are only
                // reverted after a successful poll.
                if (body == null) {
                    Log.w(TAG, "FIC poll failed: HTTP ${response.code()}")
                    FileLogger.w(TAG, "FIC poll failed: HTTP ${response.code()}")
                    return
                }

                val results = body.results
                val entriesById = awaiting.associateBy { it.id }
                var received = 0
                var failed = 0
                // Outbox ids in the backend's Code=44 retry; excluded from stale detection below.
                val code44PendingIds = mutableSetOf<Long>()

                for (result in results) {
                    // Results for IKOFs that were not in this request are ignored.
                    val outboxId = ikofToOutboxId[result.ikof] ?: continue

                    when (result.status) {
                        "fiscalized" -> {
                            // A fiscalized result without a FIC leaves the entry awaiting_fic,
                            // where it can later go stale.
                            val fic = result.fic ?: continue
                            Log.i(TAG, "FIC received: outbox=$outboxId fic=$fic")
                            FileLogger.i(TAG, "FIC received: outbox=$outboxId fic=$fic")
                            offlineDatabase.syncOutboxDao().updateResult(
                                outboxId,
                                "synced",
                                respondedFic = fic
                            )
                            // The outbox row is marked synced before the FIC is copied onto the
                            // invoice.
                            persistFicOnInvoice(outboxId, fic)
                            received++
                        }
                        "failed" -> {
                            // Only these three categories give "rejected". Any other value, null
                            // included, gives "failed".
                            val isFatal = result.errorCategory in setOf(
                                "FATAL_VALIDATION",
                                "FATAL_CERTIFICATE",
                                "FATAL_CONFIG"
                            )
                            val newStatus = if (isFatal) "rejected" else "failed"
                            Log.w(TAG, "FIC poll $newStatus: outbox=$outboxId error=${result.error}")
                            FileLogger.w(TAG, "FIC poll $newStatus: outbox=$outboxId error=${result.error}")
                            offlineDatabase.syncOutboxDao().updateResult(
                                outboxId,
                                newStatus,
                                sendError = result.error,
                                sendErrorCategory = result.errorCategory,
                                // Only rejected entries record the outbox processor as failure owner.
                                lastFailureOwner = if (isFatal) {
                                    "outbox_processor"
                                } else {
                                    null
                                }
                            )
                            failed++
                        }
                        "pending" -> {
                            // Entries the backend keeps retrying stay awaiting_fic with a
                            // restarted stale timer, so they are not pushed again.
                            val action = VatStatusOnlineOnly.ficPendingAction(
                                result.status,
                                result.pendingReason,
                                entriesById[outboxId]?.errorCode == "code44_retry",
                            )
                            // With NONE nothing is written, so the entry stays subject to stale
                            // detection.
                            if (action != VatStatusOnlineOnly.FicPendingAction.NONE) {
                                offlineDatabase.syncOutboxDao().markCode44RetryPending(outboxId)
                                code44PendingIds.add(outboxId)
                                if (action == VatStatusOnlineOnly.FicPendingAction.CODE44_RETRY_FIRST) {
                                    FileLogger.i(TAG, "[vat-status] FIC poll: outbox=$outboxId is in the backend's Code=44 retry (up to 15 days) — kept awaiting_fic, stale timer restarted so it is not re-pushed")
                                }
                            }
                        }
                    }
                }

                Log.i(TAG, "FIC poll complete: received=$received failed=$failed")
                FileLogger.i(TAG, "FIC poll complete: received=$received failed=$failed")

                // Stale detection: entries still in awaiting_fic past timeout
                // get reverted to "failed" for re-drain.
                // Entries in the backend's Code=44 retry are skipped here.
                val staleThreshold = System.currentTimeMillis() - FIC_STALE_TIMEOUT_MS
                // An entry last attempted at time t, or updated at t if never attempted, is stale
                // once now passes t + 1,800,000 ms.
                val stale = awaiting.filter {
                    it.id !in code44PendingIds &&
                        (it.lastAttemptAt ?: it.updatedAt) < staleThreshold
                }
                for (entry in stale) {
                    Log.w(TAG, "Stale awaiting_fic: outbox=${entry.id} — reverting to failed for re-drain")
                    FileLogger.w(TAG, "Stale awaiting_fic: outbox=${entry.id} — reverting to failed for re-drain")
                    // The error text says 30 minutes and must be kept in step with
                    // FIC_STALE_TIMEOUT_MS.
                    offlineDatabase.syncOutboxDao().updateTransientFailure(
                        entryId = entry.id,
                        newStatus = "failed",
                        error = "FIC not received within 30 minutes — re-queuing for drain"
                    )
                }
                if (stale.isNotEmpty()) {
                    Log.w(TAG, "Reverted ${stale.size} stale awaiting_fic entries to failed")
                    FileLogger.w(TAG, "Reverted ${stale.size} stale awaiting_fic entries to failed")
                }

            } catch (e: Exception) {
                // Updates made before the exception stay applied, and stale detection is skipped
                // for this pass.
                Log.e(TAG, "FIC poll error", e)
                FileLogger.e(TAG, "FIC poll error", e)
            }
        }
    }

}
