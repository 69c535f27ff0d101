package me.jalvavia.data.sync

import android.content.Context
import androidx.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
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
import me.jalvavia.data.model.sync.PushSyncEntryResult
import me.jalvavia.data.model.sync.PushSyncRequest
import me.jalvavia.data.model.sync.PushSyncResponse
import me.jalvavia.data.remote.SyncService
import okhttp3.Request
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

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class OutboxProcessorTest {

    /** A call that answers at once with [body]. */
    private class Answer<T>(private val body: T) : Call<T> {
        override fun execute(): Response<T> = Response.success(body)
        override fun enqueue(callback: Callback<T>) = callback.onResponse(this, execute())
        override fun isExecuted() = true
        override fun cancel() = Unit
        override fun isCanceled() = false
        override fun clone(): Call<T> = this
        override fun request(): Request = Request.Builder().url("http://localhost/").build()
        override fun timeout(): Timeout = Timeout.NONE
    }

    /** The backend's side of sync/push: answers each entry as [answer] says. */
    private class FakeSync(
        val fics: (FicStatusRequest) -> List<FicStatusEntry> = { emptyList() },
        val answer: (PushSyncRequest) -> List<PushSyncEntryResult>,
    ) : SyncService {
        val pushed = mutableListOf<PushSyncRequest>()
        override fun ping(): Call<Void> = throw UnsupportedOperationException()
        override fun getOfflineData(logoHash: String?): Call<ApiResponse<OfflineSyncResponse>> = throw UnsupportedOperationException()
        override fun ficStatus(request: FicStatusRequest): Call<ApiResponse<FicStatusResponse>> =
            Answer(ApiResponse("ok", FicStatusResponse(fics(request))))
        override fun pushSync(request: PushSyncRequest): Call<ApiResponse<PushSyncResponse>> {
            pushed += request
            return Answer(ApiResponse("ok", PushSyncResponse(answer(request))))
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
    fun tearDown() {
        scope.cancel()
        db.close()
    }

    private fun processor(sync: SyncService) =
        OutboxProcessor(sync, db, OfflineDataStore(app), SessionManager(app), scope, isOffline = { false })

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

    private suspend fun awaitStatus(outboxId: Long, status: String) = withTimeout(5_000) {
        while (db.syncOutboxDao().getById(outboxId)?.status != status) delay(20)
    }

    @Test
    fun `a drain pushes a queued invoice and stores the FIC it gets back`() = runBlocking {
        val outboxId = queueInvoice()
        val sync = FakeSync { req -> req.entries.map { PushSyncEntryResult(it.outboxId, it.entityType, success = true, accepted = true, fic = "FIC-7") } }

        processor(sync).triggerDrain()
        awaitStatus(outboxId, "synced")

        val sent = sync.pushed.single().entries.single()
        assertEquals("invoice", sent.entityType)
        assertEquals("FIC-7", db.syncOutboxDao().getById(outboxId)?.fic)
        val invoiceId = db.syncOutboxDao().getById(outboxId)!!.entityId
        assertEquals("FIC-7", db.offlineInvoiceDao().getById(invoiceId)?.fic)
    }

    @Test
    fun `a fatal rejection is kept as rejected, a retryable one as failed`() = runBlocking {
        val fatal = queueInvoice(1)
        val retryable = queueInvoice(2)
        val sync = FakeSync { req ->
            req.entries.map {
                val category = if (it.outboxId == fatal) "FATAL_VALIDATION" else "TEMPORARY"
                PushSyncEntryResult(it.outboxId, it.entityType, success = false, error = "bad", errorCategory = category)
            }
        }
        processor(sync).triggerDrain()
        awaitStatus(fatal, "rejected")
        awaitStatus(retryable, "failed")
        assertEquals("FATAL_VALIDATION", db.syncOutboxDao().getById(fatal)?.errorCode)
        assertEquals("outbox_processor", db.syncOutboxDao().getById(fatal)?.rejectionSource)
    }

    @Test
    fun `an invoice accepted without its FIC waits for it and gets it from the FIC poll`() = runBlocking {
        val outboxId = queueInvoice()
        val sync = FakeSync(fics = { req -> req.ikofs.map { FicStatusEntry(it, fic = "FIC-LATE", status = "fiscalized") } }) { req ->
            req.entries.map { PushSyncEntryResult(it.outboxId, it.entityType, success = true, accepted = true) }
        }
        val processor = processor(sync)

        processor.triggerDrain()
        awaitStatus(outboxId, "awaiting_fic")
        assertTrue(processor.drainToClearForSwitch("tcr1", 2))

        assertEquals("synced", db.syncOutboxDao().getById(outboxId)?.status)
        assertEquals("FIC-LATE", db.offlineInvoiceDao().getById(db.syncOutboxDao().getById(outboxId)!!.entityId)?.fic)
    }
}
