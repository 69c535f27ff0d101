package me.jalvavia.data.sync

import android.content.Context
import android.util.Base64
import java.io.Closeable
import java.math.BigDecimal
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.Signature
import java.util.Calendar
import java.util.Collections
import java.util.TimeZone
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.sync.FicStatusRequest
import me.jalvavia.data.sync.fiscal.FiscalCrypto
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.tour.signInAs
import me.jalvavia.ui.sales.compose.InvoiceComposeActivity
import me.jalvavia.util.network.NetworkStatus
import me.jalvavia.util.network.NetworkStatusManager
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The offline engine's jobs against the stand-in backend, which a [Link] can cut off as if it were stopped. */
@RunWith(RobolectricTestRunner::class)
class OfflineEngineTest {

    /**
     * The way from the app to the stand-in backend. While [cut], every connection is dropped as
     * soon as it opens, as when the backend is down.
     */
    private class Link(backend: String) : Closeable {
        private val target = URI(backend)
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val open = Collections.synchronizedSet(mutableSetOf<Socket>())
        val url = "http://127.0.0.1:${server.localPort}${target.path}"

        @Volatile
        var cut = false
            set(value) {
                field = value
                if (value) synchronized(open) { open.forEach { runCatching { it.close() } } }
            }

        init {
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    if (cut) client.close() else pipe(client, Socket(target.host, target.port))
                }
            }
        }

        private fun pipe(client: Socket, upstream: Socket) {
            open += client
            open += upstream
            fun copy(from: Socket, to: Socket) = thread(isDaemon = true) {
                runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
                runCatching { client.close() }
                runCatching { upstream.close() }
                open -= client
                open -= upstream
            }
            copy(client, upstream)
            copy(upstream, client)
        }

        override fun close() = server.close()
    }

    companion object {
        private lateinit var backend: String
        private lateinit var link: Link

        // The app reads the server setting when it builds its client, before a test starts.
        @BeforeClass @JvmStatic
        fun startBackend() {
            backend = StubBackend.start()
            link = Link(backend)
            System.setProperty("jalvavia.api.url", link.url)
        }

        @AfterClass @JvmStatic
        fun restoreUrl() {
            link.close()
            System.setProperty("jalvavia.api.url", backend)
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication
    private val schema get() = app.sessionManager.getSchemaName()!!

    @get:Rule
    val opened = OpenedScreens()

    @After
    fun reconnect() {
        link.cut = false
    }

    /** Waits, running the main looper, until [read] gives a value. */
    private fun <T> await(timeoutMs: Long = 20_000, read: () -> T?): T = awaitValue(timeoutMs, read = read)

    /** The cashier signs in with the PIN on terminal 1 (TCR tc111tc111), which has the OFFLINE module. */
    private fun signIn() {
        signInAs(app, "kasir@stub.test", "kasir123", pin = "5678", timeoutMs = 20_000)
        app.terminalConfigStore.setOfflineMode(true)
    }

    private fun outbox(id: Long) = runBlocking { app.offlineDatabase.syncOutboxDao().getById(id) }

    /** [count] espressos at 1.50, paid in cash. */
    private fun sale(count: Int = 2) = InvoiceRequest().apply {
        posTerminalId = 1
        lineItems = listOf(
            InvoiceRequest.LineItem(productId = 1, name = "Espresso", code = "1001", quantity = BigDecimal(count),
                unitPriceWithVat = BigDecimal("1.50"), vatGroupId = 1, measureUnitId = 1)
        )
        paymentItems = listOf(InvoiceRequest.PaymentItem("BANKNOTE", BigDecimal("1.50") * BigDecimal(count)))
    }

    /** Job: hydration fills the offline cache from sync/offline-data and seeds the ordinal counter. */
    @Test
    fun hydrationFillsTheOfflineCache() {
        signIn()
        app.hydrationService.init()
        app.hydrationService.triggerHydration(false)
        await { app.hydrationService.status.value.takeIf { it.lastHydratedAt != null && !it.isHydrating } }

        val ds = app.offlineDataStore
        assertEquals("tc111tc111", ds.getSessionMe()?.terminal?.fiscalCode)
        assertNotNull(ds.getCertificate()?.pfx)
        assertTrue(ds.getUsers().any { it.id == 2 && it.fiscalCode == "kk222kk222" })
        val year = Calendar.getInstance(TimeZone.getTimeZone("Europe/Podgorica")).get(Calendar.YEAR)
        val counter = runBlocking { app.offlineDatabase.ordinalCounterDao().get("tc111tc111", year) }!!
        assertTrue(counter.currentValue >= ds.getOrdinalState()!!.currentInvOrdNum)
    }

    /** Job: a forced hydration fetches again although the cache is fresh; signed out, none runs. */
    @Test
    fun forcedHydrationFetchesAgainWhileTheCacheIsFresh() = runBlocking {
        assertEquals(
            HydrationService.HydrationResult.Failed(HydrationService.NO_SESSION_REASON),
            app.hydrationService.hydrateForced("signed out"),
        )

        signIn()
        assertEquals(HydrationService.HydrationResult.Completed, app.hydrationService.hydrateForced("first"))
        app.offlineDataStore.saveArticleNotes(emptyList())

        assertEquals(HydrationService.HydrationResult.Completed, app.hydrationService.hydrateForced("again"))
        assertTrue(app.offlineDataStore.getArticleNotes().any { it.text == "Bez šećera" })
    }

    /**
     * Job: with the backend down a sale is signed on the device (IKOF signed with the cached
     * certificate, signed XML, next ordinal) and queued; once the backend answers, the outbox pushes
     * it and the invoice gets the FIC the backend reports.
     */
    @Test
    fun anOfflineSaleIsSignedQueuedAndPushedWhenTheBackendAnswers() = runBlocking {
        signIn()
        assertEquals(HydrationService.HydrationResult.Completed, app.hydrationService.hydrateForced("test"))
        // The backend takes invoices only after the day's initial deposit.
        assertTrue(app.cashDepositCheckService.register(BigDecimal("20")) is CashDepositCheckService.RegisterOutcome.Success)
        val year = Calendar.getInstance(TimeZone.getTimeZone("Europe/Podgorica")).get(Calendar.YEAR)
        val before = app.offlineDatabase.ordinalCounterDao().getCurrentValue("tc111tc111", year)

        link.cut = true
        val queued = app.invoiceSubmissionService.submit(sale(), UUID.randomUUID().toString())
            as InvoiceSubmissionOutcome.Offline.Pending

        assertEquals(OfflineReason.NETWORK_ERROR, queued.reason)
        assertEquals(before + 1, queued.preSigned!!.ordinal)
        val stored = app.offlineDatabase.offlineInvoiceDao().getById(queued.invoiceId)!!
        assertEquals(3.0, stored.totalPrice, 0.001)
        assertTrue(stored.signedXml.contains("Signature") && stored.signedXml.contains(queued.ikof))
        val cert = app.offlineDataStore.getCertificate()!!
        val (_, certificate) = FiscalCrypto.extractFromPfx(Base64.decode(cert.pfx, Base64.DEFAULT), cert.password)
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(certificate.publicKey)
            update(queued.ikof.toByteArray())
        }
        assertTrue(verifier.verify(queued.iic.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
        assertEquals("pending", outbox(queued.outboxId!!)?.status)

        link.cut = false
        val pushed = pushAndAwaitFic(queued)
        assertEquals(queued.ikof, pushed.ikof)
    }

    /**
     * Rule: when another till on the same TCR took the ordinal while this one was offline, the
     * backend reports the collision and the outbox re-signs the sale with the next free ordinal.
     */
    @Test
    fun aQueuedSaleWhoseOrdinalWasTakenIsReSignedAndPushed() = runBlocking {
        signIn()
        assertEquals(HydrationService.HydrationResult.Completed, app.hydrationService.hydrateForced("test"))
        assertTrue(app.cashDepositCheckService.register(BigDecimal("20")) is CashDepositCheckService.RegisterOutcome.Success)
        val other = app.apiClient.invoiceService.createInvoice(sale(count = 1)).execute().body()!!.data!!
        val taken = other.invoiceNumber!!.split("/")[1].toInt()

        link.cut = true
        val queued = app.invoiceSubmissionService.submit(sale(), UUID.randomUUID().toString())
            as InvoiceSubmissionOutcome.Offline.Pending
        assertEquals(taken, queued.preSigned!!.ordinal)

        link.cut = false
        val pushed = pushAndAwaitFic(queued, timeoutMs = 40_000)

        assertEquals(taken + 1, pushed.invoiceOrdinal)
        assertTrue(pushed.ikof != queued.ikof && pushed.signedXml.contains(pushed.ikof))
    }

    /** Job: an offline sale that the backend takes without its FIC waits for it, and the FIC poll (sync/fic-status) brings it. */
    @Test
    fun anInvoiceAcceptedWithoutItsFicGetsItFromTheFicPoll() = runBlocking {
        signIn()
        assertEquals(HydrationService.HydrationResult.Completed, app.hydrationService.hydrateForced("test"))
        assertTrue(app.cashDepositCheckService.register(BigDecimal("20")) is CashDepositCheckService.RegisterOutcome.Success)
        link.cut = true
        val queued = app.invoiceSubmissionService.submit(sale(), UUID.randomUUID().toString())
            as InvoiceSubmissionOutcome.Offline.Pending
        link.cut = false
        StubBackend.console(backend, "sync/next-invoice-without-fic")

        app.outboxProcessor.triggerDrain()
        await { outbox(queued.outboxId!!)?.takeIf { it.status == "awaiting_fic" } }
        // The terminal-switch guard's drain ends with the FIC poll.
        app.outboxProcessor.drainToClearForSwitch("tc111tc111", 1)

        val invoice = app.offlineDatabase.offlineInvoiceDao().getById(queued.invoiceId)!!
        val onBackend = app.apiClient.syncService.ficStatus(FicStatusRequest(listOf(invoice.ikof))).execute().body()!!.data!!.results.single()
        assertEquals("synced", outbox(queued.outboxId!!)?.status)
        assertEquals(onBackend.fic, invoice.fic)
    }

    /** Drains the outbox and waits until the queued invoice has its FIC; checks it against the backend. */
    private fun pushAndAwaitFic(queued: InvoiceSubmissionOutcome.Offline.Pending, timeoutMs: Long = 20_000): OfflineInvoice {
        app.outboxProcessor.triggerDrain()
        val invoice = await(timeoutMs) { runBlocking { app.offlineDatabase.offlineInvoiceDao().getById(queued.invoiceId) }?.takeIf { it.fic != null } }
        val onBackend = app.apiClient.syncService.ficStatus(FicStatusRequest(listOf(invoice.ikof))).execute().body()!!.data!!.results.single()
        assertEquals("fiscalized", onBackend.status)
        assertEquals(onBackend.fic, invoice.fic)
        assertEquals("synced", outbox(queued.outboxId!!)?.status)
        return invoice
    }

    /**
     * Job: the probe goes offline after two failed pings in a row and the sales screen tells that
     * it sells offline; on the next answered ping it goes back online and the notice goes away.
     */
    @Test
    fun theProbeGoesOfflineAndBackOnlineAndTheSalesScreenSaysSo() {
        signIn()
        NetworkStatusManager.updateNetworkStatus(NetworkStatus.AVAILABLE, "the device has its network")
        opened += Robolectric.buildActivity(InvoiceComposeActivity::class.java).setup()
        val probe = app.connectivityProbe
        val prefs = app.getSharedPreferences("atlas_connectivity", Context.MODE_PRIVATE)
        val notice = "Server nije dostupan — radite bez interneta"
        try {
            Ui.idle()
            assertFalse(Ui.has(notice))
            link.cut = true
            probe.start()
            await(25_000) { probe.isOffline.value.takeIf { it } }
            assertTrue(prefs.getLong("went_offline_at", 0) > 0)
            assertTrue(Ui.waitFor(notice))

            link.cut = false
            await(25_000) { (!probe.isOffline.value).takeIf { it } }
            assertFalse(prefs.contains("went_offline_at"))
            await { (!Ui.has(notice)).takeIf { it }.also { Ui.idle(200) } }
        } finally {
            probe.stop()
        }
    }

    /** Job: with the backend down the day's deposit is registered offline, and the outbox pushes it later. */
    @Test
    fun anOfflineDepositIsPushedWhenTheBackendAnswers() = runBlocking {
        signIn()
        link.cut = true
        val outcome = app.cashDepositCheckService.register(BigDecimal("50"))
        assertEquals(CashDepositCheckService.Source.OFFLINE, (outcome as CashDepositCheckService.RegisterOutcome.Success).source)
        val deposit = app.offlineDatabase.syncOutboxDao().getPendingEntries(schema, 50).filter { it.entityType == "cash_deposit" }.maxBy { it.id }

        link.cut = false
        app.outboxProcessor.triggerDrain()
        await { outbox(deposit.id)?.takeIf { it.status == "synced" } }

        val onBackend = app.apiClient.cashDepositService.checkInitialDepositToday(1).execute().body()!!.data!!
        assertTrue(onBackend.isRegistered())
        assertEquals(50.0, onBackend.deposit!!.amount, 0.001)
    }
}
