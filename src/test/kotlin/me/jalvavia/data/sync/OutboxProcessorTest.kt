package me.jalvavia.data.sync

import android.content.Context
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import me.jalvavia.data.database.OfflineDatabase
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.database.entity.SyncOutbox
import me.jalvavia.data.local.SessionManager
import me.jalvavia.data.local.offline.OfflineDataStore
import me.jalvavia.data.model.ApiResponse
import me.jalvavia.data.model.sync.FicStatusEntry
import me.jalvavia.data.model.sync.FicStatusRequest
import me.jalvavia.data.model.sync.FicStatusResponse
import me.jalvavia.data.model.sync.OfflineSyncResponse
import me.jalvavia.data.model.sync.PushSyncEntry
import me.jalvavia.data.model.sync.PushSyncEntryResult
import me.jalvavia.data.model.sync.PushSyncRequest
import me.jalvavia.data.model.sync.PushSyncResponse
import me.jalvavia.data.remote.SyncService
import me.jalvavia.data.sync.OutboxProcessor.DepositResultAction
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The outbox's rules, against a backend that answers as each test says. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class OutboxProcessorTest {

    /** A call that answers at once with [response]. */
    private class Answer<T>(private val response: Response<T>) : Call<T> {
        override fun execute(): Response<T> = response
        override fun enqueue(callback: Callback<T>) = callback.onResponse(this, response)
        override fun isExecuted() = true
        override fun cancel() = Unit
        override fun isCanceled() = false
        override fun clone(): Call<T> = this
        override fun request(): Request = Request.Builder().url("http://localhost/").build()
        override fun timeout(): Timeout = Timeout.NONE
    }

    /**
     * The backend's side of sync/push and sync/fic-status: [answer] gets the push's number (from 1)
     * and answers each entry, or refuses the whole push with HTTP 503 by returning null.
     */
    private class FakeSync(
        val fics: (FicStatusRequest) -> List<FicStatusEntry> = { emptyList() },
        val answer: (Int, PushSyncRequest) -> List<PushSyncEntryResult>?,
    ) : SyncService {
        val pushed = mutableListOf<PushSyncRequest>()
        val polled = mutableListOf<FicStatusRequest>()
        override fun ping(): Call<Void> = throw UnsupportedOperationException()
        override fun getOfflineData(logoHash: String?): Call<ApiResponse<OfflineSyncResponse>> = throw UnsupportedOperationException()
        override fun ficStatus(request: FicStatusRequest): Call<ApiResponse<FicStatusResponse>> {
            polled += request
            return Answer(Response.success(ApiResponse("ok", FicStatusResponse(fics(request)))))
        }
        override fun pushSync(request: PushSyncRequest): Call<ApiResponse<PushSyncResponse>> {
            pushed += request
            val results = answer(pushed.size, request)
            return Answer(
                if (results == null) Response.error(503, "down".toResponseBody())
                else Response.success(ApiResponse("ok", PushSyncResponse(results)))
            )
        }
    }

    private lateinit var db: OfflineDatabase
    private val scope = CoroutineScope(SupervisorJob())
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(app, OfflineDatabase::class.java).allowMainThreadQueries().build()
        app.getSharedPreferences("auth_session", Context.MODE_PRIVATE).edit().putString("schemaName", "t1").commit()
    }

    @After
    fun tearDown() = runBlocking {
        scope.coroutineContext[Job]!!.cancelAndJoin()
        db.close()
    }

    private fun processor(sync: SyncService, offline: () -> Boolean = { false }) =
        OutboxProcessor(sync, db, OfflineDataStore(app), SessionManager(app), scope, isOffline = offline)

    /**
     * Runs one whole drain and then the FIC poll, as the terminal-switch guard does: it triggers
     * the drain and joins it, so the test reads the outbox only after the drain has ended.
     */
    private suspend fun OutboxProcessor.drainOnce() = withTimeout(60_000) {
        assertTrue(drainToClearForSwitch("tcr1", 2, capMs = 0))
    }

    private fun ok(entry: PushSyncEntry, fic: String?) =
        PushSyncEntryResult(entry.outboxId, entry.entityType, success = true, accepted = true, fic = fic)

    private fun status(outboxId: Long) = runBlocking { db.syncOutboxDao().getById(outboxId)!! }
    private fun invoiceFic(outboxId: Long) = runBlocking { db.offlineInvoiceDao().getById(status(outboxId).entityId)?.fic }

    private suspend fun queueInvoice(ordinal: Int = 7): Long {
        val id = db.offlineInvoiceDao().insert(
            OfflineInvoice(
                invoiceNumber = "bu1/$ordinal/2025/tcr1", invoiceOrdinal = ordinal, issueDatetime = "2025-03-01T10:00:00+01:00",
                sendDatetime = "2025-03-01T10:00:00+01:00", fiscalDate = "2025-03-01", businessUnitId = 1,
                posTerminalId = 2, invoiceType = "CASH", invType = "INVOICE", operatorCode = "op1", tcrCode = "tcr1",
                businessUnitCode = "bu1", softCode = "sw1", companyPib = "02000000", isIssuerInVat = true,
                ikof = "IKOF$ordinal", iic = "SIG$ordinal", signedXml = "<x/>", qrUrl = "https://q", totalPrice = 12.1,
                totalVatAmount = 2.1, totalPriceWithoutVat = 10.0, totalDiscount = 0.0,
                paymentMethods = """[{"type":"BANKNOTE","amount":12.1}]""", sameTaxes = "[]", operatorUserId = 5,
                schemaName = "t1",
            )
        )
        return db.syncOutboxDao().insert(SyncOutbox(entityType = "invoice", entityId = id, schemaName = "t1"))
    }

    @Test
    fun `a fatal rejection is kept and not pushed again, a retryable failure is pushed again in the next cycle`() = runBlocking {
        val fatal = queueInvoice(1)
        val retryable = queueInvoice(2)
        val sync = FakeSync { push, req ->
            req.entries.map {
                when {
                    push > 1 -> ok(it, "FIC-${it.outboxId}")
                    it.outboxId == fatal -> PushSyncEntryResult(it.outboxId, it.entityType, success = false, error = "bad", errorCategory = "FATAL_VALIDATION")
                    else -> PushSyncEntryResult(it.outboxId, it.entityType, success = false, error = "busy", errorCategory = "TEMPORARY")
                }
            }
        }

        processor(sync).drainOnce()

        assertEquals(listOf(setOf(fatal, retryable), setOf(retryable)), sync.pushed.map { p -> p.entries.map { it.outboxId }.toSet() })
        assertEquals("rejected", status(fatal).status)
        assertEquals("FATAL_VALIDATION", status(fatal).errorCode)
        assertEquals("outbox_processor", status(fatal).rejectionSource)
        assertEquals("synced", status(retryable).status)
        assertEquals("FIC-$retryable", invoiceFic(retryable))
    }

    @Test
    fun `nothing is pushed while offline, and a push the backend refuses stays queued for the next cycle`() = runBlocking {
        val outboxId = queueInvoice()
        var offline = true
        val sync = FakeSync { push, req -> if (push == 1) null else req.entries.map { ok(it, "FIC-7") } }
        val processor = processor(sync) { offline }

        processor.drainOnce()
        assertTrue(sync.pushed.isEmpty())
        assertEquals("pending", status(outboxId).status)

        offline = false
        processor.drainOnce()
        assertEquals(2, sync.pushed.size)
        assertEquals("synced", status(outboxId).status)
        assertEquals("FIC-7", invoiceFic(outboxId))
    }

    @Test
    fun `an invoice accepted without its FIC waits for it and gets it from the FIC poll`() = runBlocking {
        val outboxId = queueInvoice()
        val sync = FakeSync(fics = { req -> req.ikofs.map { FicStatusEntry(it, fic = "FIC-LATE", status = "fiscalized") } }) { _, req ->
            req.entries.map { ok(it, fic = null) }
        }

        processor(sync).drainOnce()

        assertEquals(1, sync.pushed.size)
        assertEquals(listOf("IKOF7"), sync.polled.single().ikofs)
        assertEquals("synced", status(outboxId).status)
        assertEquals("FIC-LATE", status(outboxId).fic)
        assertEquals("FIC-LATE", invoiceFic(outboxId))
    }

    @Test
    fun `an invoice that waited over half an hour for its FIC gets it from the poll and is not pushed again`() = runBlocking {
        val outboxId = queueInvoice()
        db.syncOutboxDao().insert(status(outboxId).copy(status = "awaiting_fic", updatedAt = System.currentTimeMillis() - 31 * 60_000L))
        val sync = FakeSync(fics = { req -> req.ikofs.map { FicStatusEntry(it, fic = "FIC-LATE", status = "fiscalized") } }) { _, req ->
            req.entries.map { ok(it, "FIC-AGAIN") }
        }

        processor(sync).drainOnce()

        assertTrue(sync.pushed.isEmpty())
        assertEquals("synced", status(outboxId).status)
        assertEquals("FIC-LATE", invoiceFic(outboxId))
    }

    @Test
    fun `a failed deposit is rejected on clock skew first, retried on code 11 and otherwise judged by its category`() {
        assertEquals(DepositResultAction.CLOCK_SKEW_REJECT, OutboxProcessor.classifyFailedDepositResult(11, "TEMPORARY", "DEVICE_CLOCK_IN_FUTURE"))
        assertEquals(DepositResultAction.TRANSIENT_RETRY, OutboxProcessor.classifyFailedDepositResult(11, "TEMPORARY", null))
        assertEquals(DepositResultAction.FATAL_REJECT, OutboxProcessor.classifyFailedDepositResult(11, "FATAL_VALIDATION", null))
        assertEquals(DepositResultAction.RETRYABLE_FAIL, OutboxProcessor.classifyFailedDepositResult(null, "TEMPORARY", null))
    }
}
