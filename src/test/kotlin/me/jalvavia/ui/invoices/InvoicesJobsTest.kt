package me.jalvavia.ui.invoices

import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import java.math.BigDecimal
import java.net.ServerSocket
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.database.entity.PrintQueueEntry
import me.jalvavia.data.database.entity.SyncOutbox
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.model.invoice.InvoiceFilters
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.data.sales.toReceipt
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.tour.signInAs
import me.jalvavia.ui.auth.compose.theme.JalvaViaTheme
import me.jalvavia.ui.common.UnprintedReceiptsBanner
import me.jalvavia.ui.common.WebTone
import me.jalvavia.ui.reports.ShadowPdfDocument
import me.jalvavia.ui.reports.ShadowPdfRenderer
import me.jalvavia.ui.reports.ShadowPdfRendererPage
import me.jalvavia.util.network.NetworkStatus
import me.jalvavia.util.network.NetworkStatusManager
import me.jalvavia.util.print.PrintQueueService
import me.jalvavia.util.printer.MockPrinter
import me.jalvavia.util.printer.PrinterErrorKind
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.util.printer.ThermalPrinterInterface
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The invoice jobs, run through the Računi screens and their view model against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp", shadows = [ShadowPdfDocument::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class InvoicesJobsTest {

    companion object {
        private lateinit var api: String

        @BeforeClass @JvmStatic
        fun backend() {
            api = StubBackend.start()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication
    private val service get() = app.apiClient.invoiceService

    /** Waits, running the main looper and its clock, until [read] gives a value. */
    private fun <T> await(read: () -> T?): T = awaitValue(idle = { Ui.idle() }, read = read)

    /** The admin picks the company and terminal 1 (no PIN asked). */
    private fun signIn() {
        // Online as on a working network: Robolectric's network is not validated.
        NetworkStatusManager.updateNetworkStatus(NetworkStatus.AVAILABLE, "test")
        signInAs(app, "admin@stub.test", "admin123", idle = { Ui.idle() })
    }

    /** An invoice issued on the stand-in as the sales screen sends it: one coffee paid by [payment]. */
    private fun issue(payment: String, price: String, contact: Int? = null): InvoiceListResponse {
        app.apiClient.cashDepositService.registerCashDeposit(CashDepositRequest("INITIAL", 50.0, 1)).execute()
        val request = InvoiceRequest().apply {
            posTerminalId = 1
            businessUnitId = 1
            contactId = contact
            lineItems = listOf(InvoiceRequest.LineItem(productId = 5, name = "Sendvič", quantity = BigDecimal.ONE,
                unitPriceWithVat = BigDecimal(price), vatGroupId = 2, measureUnitId = 1))
            paymentItems = listOf(InvoiceRequest.PaymentItem(payment, BigDecimal(price)))
        }
        val id = service.createInvoice(request).execute().body()!!.data.invoiceId!!
        return service.getInvoiceById(id).execute().body()!!.data
    }

    @get:Rule
    val opened = OpenedScreens()

    private fun openInvoices(intent: Intent? = null) =
        Robolectric.buildActivity(InvoicesComposeActivity::class.java, intent).setup().also { opened += it }.get()

    /** Taps the control labelled [label] once it is laid out: a page sliding in is composed before it has a size. */
    private fun tapShown(label: String) = Ui.tap(await { Ui.nodes().lastOrNull { label in Ui.texts(it.node) && it.node.boundsInRoot.width > 0 } })

    /** Opens the list and then the receipt of [invoice]. */
    private fun openReceipt(invoice: InvoiceListResponse) {
        openInvoices()
        assertTrue(Ui.waitFor(invoice.getShortInvoiceNumber()))
        Ui.click(invoice.getShortInvoiceNumber())
        assertTrue(Ui.waitFor("Štampaj kopiju"))
    }

    @Test
    fun issuedInvoicesAreListedAndASearchWithoutMatchShowsTheEmptyState() {
        signIn()
        val cash = issue("BANKNOTE", "4.50")
        val card = issue("CARD", "9.00")
        openInvoices()
        assertTrue(Ui.waitFor(cash.getShortInvoiceNumber()))
        assertTrue(Ui.has(card.getShortInvoiceNumber()))

        Ui.click("Pretraga")
        Ui.type("nema-takvog")

        assertTrue(Ui.waitFor("Nema rezultata za „nema-takvog“"))
    }

    @Test
    fun aPaymentFilterNarrowsTheList() {
        signIn()
        val cash = issue("BANKNOTE", "4.50")
        val card = issue("CARD", "9.00")
        val vm = InvoiceListViewModel(app)
        await { vm.invoices.value.takeIf { rows -> rows.any { it.id == card.id } && !vm.uiState.value.isLoading } }

        vm.setFilters(InvoiceFilters(paymentMethod = "CARD"))

        val rows = await { vm.invoices.value.takeIf { !vm.uiState.value.isLoading && it.isNotEmpty() } }
        assertTrue(rows.any { it.id == card.id })
        assertTrue(rows.none { it.id == cash.id })
    }

    @Test
    fun aReceiptIsCancelledByStorno() {
        signIn()
        val invoice = issue("BANKNOTE", "6.00")
        openReceipt(invoice)

        tapShown("Storniraj račun")
        assertTrue(Ui.waitFor("biće storniran korektivnim računom"))
        tapShown("Storniraj")

        assertTrue(Ui.waitFor("Otvori storno račun", 30_000))
        val original = service.getInvoiceById(invoice.id).execute().body()!!.data
        val storno = service.getInvoiceById(original.correctedByInvoiceId!!).execute().body()!!.data
        assertEquals("CORRECTIVE", storno.invType)
        assertEquals(invoice.montenegroInvoice?.ikof, storno.iicRef)

        Ui.click("Zatvori")
        assertTrue(Ui.waitFor("STORNIRANO"))
        assertTrue(!Ui.has("Storniraj račun"))
    }

    @Test
    fun aWaitersReceiptIsCancelledWithTheWaiterSettled() {
        signInAs(app, "konobar@stub.test", "konobar123", idle = { Ui.idle() })
        val theirs = issue("BANKNOTE", "5.00")
        signIn()
        openReceipt(theirs)

        tapShown("Storniraj račun")
        assertTrue(Ui.waitFor("Namiri konobara koji je izdao račun"))
        Ui.click("Namiri konobara koji je izdao račun")
        tapShown("Storniraj")

        assertTrue(Ui.waitFor("Otvori storno račun", 30_000))
        val stornoId = service.getInvoiceById(theirs.id).execute().body()!!.data.correctedByInvoiceId!!
        val stored = app.apiClient.retrofit.callFactory().newCall(
            Request.Builder().url(StubBackend.start() + "fiscal/invoices/$stornoId").build(),
        ).execute().use { it.body!!.string() }
        assertTrue(stored, "\"settledWaiterUserId\":3" in stored)
    }

    /** Tall enough that the end of the first page is on screen. */
    @Test @Config(qualifiers = "w411dp-h3600dp")
    fun aFailedNextPageShowsItsRetryRowThatLoadsTheRest() {
        signIn()
        val oldest = (0..InvoiceListPaging.PAGE_SIZE).map { issue("BANKNOTE", "1.00") }.first()
        stubConsole("invoices/fail-next-page")
        val list = ViewModelProvider(openInvoices())[InvoiceListViewModel::class.java]

        assertTrue(Ui.waitFor("Sljedeći računi nisu učitani."))
        assertTrue(list.invoices.value.none { it.id == oldest.id })
        Ui.click("Pokušaj ponovo")

        await { list.invoices.value.takeIf { rows -> rows.any { it.id == oldest.id } } }
        assertTrue(!Ui.has("Sljedeći računi nisu učitani."))
    }

    @Test
    fun aPullToRefreshTheBackendDoesNotAnswerEndsItsIndicator() {
        signIn()
        val shown = issue("BANKNOTE", "1.00")
        val list = ViewModelProvider(openInvoices())[InvoiceListViewModel::class.java]
        assertTrue(Ui.waitFor(shown.getShortInvoiceNumber()))
        // The backend stops answering: the model's invoice service is pointed at a closed port of this machine.
        val port = ServerSocket(0).use { it.localPort }
        val closed = Retrofit.Builder().baseUrl("http://127.0.0.1:$port/api/")
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(InvoiceService::class.java)
        InvoiceListViewModel::class.java.getDeclaredField("invoiceService").apply { isAccessible = true }.set(list, closed)

        list.pullRefresh()

        await { list.uiState.value.error }
        assertEquals(false, list.uiState.value.isRefreshing)
        assertTrue(Ui.has(shown.getShortInvoiceNumber()))
    }

    /**
     * Receipts the queue gave up on (failed after its last attempt) are listed by their numbers; one is printed
     * again from the list, the other removed from it.
     */
    @Test
    fun unprintedReceiptsArePrintedAgainOrRemovedFromTheList() {
        signIn()
        val (retried, removed) = listOf(issue("CARD", "2.00"), issue("CARD", "2.50"))
        val queue = app.offlineDatabase.printQueueDao()
        val rows = listOf(retried, removed).map { invoice ->
            runBlocking {
                queue.insert(PrintQueueEntry(invoiceNumber = invoice.invoiceNumber, schemaName = app.sessionManager.getSchemaName()!!,
                    receiptJson = Gson().toJson(invoice.toReceipt()), status = "failed", attempts = PrintQueueService.MAX_ATTEMPTS,
                    lastError = "Nema papira", lastAttemptAt = System.currentTimeMillis()))
            }
        }
        await { app.thermalPrinter.isAvailable().takeIf { it } }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { opened += it }.get()
            .setContent { JalvaViaTheme { UnprintedReceiptsBanner(openSheetRequests = 1) } }

        val short = { invoice: InvoiceListResponse -> invoice.invoiceNumber!!.split("/").let { "${it[1]}/${it[2]}" } }
        assertTrue(Ui.waitFor("${short(removed)} ·"))
        Ui.find("Ponovi štampu za račun ${short(retried)}")!!.node.config[SemanticsActions.OnClick].action!!.invoke()
        Ui.find("Ukloni račun ${short(removed)} sa liste")!!.node.config[SemanticsActions.OnClick].action!!.invoke()

        await {
            runBlocking { rows.map { queue.getById(it)!!.status } }
                .takeIf { it == listOf("printed", "dismissed") && !app.printQueueService.drainState.value.active }
        }
    }

    @Test
    fun anOrderOpensTheSummaryInvoiceItWasClosedInto() {
        signIn()
        val order = issue("ORDER", "4.50")
        val summaryId = service.createInvoice(InvoiceRequest().apply {
            posTerminalId = 1
            businessUnitId = 1
            invType = "SUMMARY"
            selectedOrderIkofs = listOf(order.montenegroInvoice!!.ikof!!)
            lineItems = order.invoiceLines!!.map { InvoiceRequest.LineItem(productId = 5, name = it.name, quantity = BigDecimal.ONE,
                unitPriceWithVat = BigDecimal("4.50"), vatGroupId = 2, measureUnitId = 1) }
            paymentItems = listOf(InvoiceRequest.PaymentItem("BANKNOTE", BigDecimal("4.50")))
        }).execute().body()!!.data.invoiceId!!
        val summary = service.getInvoiceById(summaryId).execute().body()!!.data
        openReceipt(order)

        tapShown("Zbirni račun ${summary.invoiceNumber}")

        assertTrue(Ui.waitFor(summary.getShortInvoiceNumber()))
        await { (!Ui.has("Zbirni račun")).takeIf { it } }
    }

    /** A storno the printer refused stays owed in the print queue; once the queue prints it, the dialog says so. */
    @Test
    fun aStornoThePrinterRefusedIsPrintedByTheQueue() {
        signIn()
        val invoice = issue("BANKNOTE", "8.00")
        openReceipt(invoice)
        await { app.thermalPrinter.isAvailable().takeIf { it } }
        app.thermalPrinter.setPrinterImplementation(NoPaper)
        try {
            tapShown("Storniraj račun")
            tapShown("Storniraj")
            assertTrue(Ui.waitFor("Otvori storno račun", 30_000))
            assertTrue(!Ui.has("Storno račun je odštampan"))
        } finally {
            app.thermalPrinter.setPrinterImplementation(MockPrinter())
        }
        // The printer is back: the queue's drain prints the row it kept.
        app.printQueueService.onPrinterAvailable()

        assertTrue(Ui.waitFor("Storno račun je odštampan", 30_000))
    }

    /** A printer out of paper. */
    private object NoPaper : ThermalPrinterInterface {
        private val out = PrinterResult.Error("Nema papira", PrinterErrorKind.PAPER_OUT)
        override val printerName = "Bez papira"
        override suspend fun checkStatus() = out
        override suspend fun initialize() = out
        override suspend fun printText(text: String, fontSize: Int, bold: Boolean) = out
        override suspend fun printBitmap(bitmap: Bitmap) = out
        override suspend fun feedPaper(dots: Int) = out
        override suspend fun setGrayLevel(level: Int) = out
    }

    @Test
    fun aCopyOfAReceiptIsPrinted() {
        signIn()
        openReceipt(issue("CARD", "3.00"))

        await { app.thermalPrinter.isAvailable().takeIf { it } }
        Ui.click("Štampaj kopiju")

        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Štampano uspješno" } }
    }

    @Test
    fun aReceiptIsSentByEmailToTheBuyer() {
        signIn()
        val invoice = issue("ACCOUNT", "12.00", contact = 1)
        openReceipt(invoice)

        tapShown("Pošalji email")
        assertTrue(Ui.waitFor("nabavka@mediteran.test"))
        assertTrue(Ui.waitFor("Račun ${invoice.invoiceNumber} – Stub Trgovina d.o.o."))   // the firm's subject, its tokens filled
        tapShown("Pošalji")

        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Račun poslat na email" } }
    }

    @Test
    fun aContactsInvoicesAreListedForThatContactOnly() {
        signIn()
        val theirs = issue("ACCOUNT", "7.00", contact = 1)
        val other = issue("BANKNOTE", "2.00")
        val intent = InvoicesComposeActivity.forContact(app, 1, "Mediteran Trade d.o.o.")
        openInvoices(intent)

        await { (Ui.has(theirs.getShortInvoiceNumber()) && !Ui.has(other.getShortInvoiceNumber())).takeIf { it } }
        assertTrue(Ui.has("Mediteran Trade d.o.o."))
    }

    @Test
    fun aRejectedOfflineInvoiceIsSentAgain() {
        signIn()
        issue("BANKNOTE", "1.00")   // the day's deposit
        StubBackend.console(api, "sync/reject-next-invoice", """{"reason":"Neispravan PDV"}""")
        val dao = app.offlineDatabase
        val outboxId = queueLocal(900, 12.1, 2.1) { SyncOutbox(entityType = "invoice", entityId = it, schemaName = schema()) }
        val vm = InvoiceListViewModel(app)

        try {
            app.outboxProcessor.triggerDrain()
            assertEquals("Neispravan PDV", await { runBlocking { dao.syncOutboxDao().getById(outboxId) }?.takeIf { it.status == "rejected" } }.errorMessage)

            vm.retryInvoiceSync(outboxId)

            await { runBlocking { dao.syncOutboxDao().getById(outboxId) }?.takeIf { it.status == "synced" && it.fic != null } }
        } finally {
            // The database lives as long as the JVM: a row left behind would hold later sign-ins at the terminal picker.
            runBlocking { dao.offlineInvoiceDao().deleteById(dao.syncOutboxDao().getById(outboxId)!!.entityId); dao.syncOutboxDao().deleteById(outboxId) }
        }
    }

    /** A rejected local invoice whose id a backend invoice also has is listed beside it and opens as the local copy. */
    @Test
    fun aRejectedLocalInvoiceWithABackendInvoicesIdOpensAsItsOwn() {
        signIn()
        app.terminalConfigStore.setOfflineMode(true)   // terminal 1 has the OFFLINE module: Računi merges its local rows
        val backend = issue("BANKNOTE", "4.50")
        val dao = app.offlineDatabase
        val outboxId = queueLocal(901, 15.0, 2.6, id = backend.id.toLong()) {
            SyncOutbox(entityType = "invoice", entityId = it, schemaName = schema(), status = "rejected", errorMessage = "Neispravan PDV")
        }

        try {
            openInvoices()
            assertTrue(Ui.waitFor(backend.getShortInvoiceNumber()))
            Ui.click("ODBIJEN")

            assertTrue(Ui.waitFor("Lokalna kopija računa sa ovog uređaja."))
        } finally {
            runBlocking { dao.offlineInvoiceDao().deleteById(backend.id.toLong()); dao.syncOutboxDao().deleteById(outboxId) }
        }
    }

    /** A receipt already open further down is reused: the levels above it are dropped, not pushed again. */
    @Test
    fun theReceiptStackReusesAnOpenReceipt() {
        val a = issueless(1, "A")
        val b = issueless(2, "B")
        val stack = mutableStateListOf(InvoiceNavEntry(a), InvoiceNavEntry(b))

        assertEquals(1, stack.openReceipt(InvoiceNavEntry(a)))
        assertEquals(listOf(1), stack.map { it.invoice.id })
        assertNull(stack.openReceipt(InvoiceNavEntry(b)))
        assertEquals(false, stack.popReceipt())
        assertEquals(true, stack.popReceipt())
    }

    /** The status pill: stuck and sync states first, then a storno, then the document type. */
    @Test
    fun theStatusPillFollowsItsPrecedence() {
        val fiscalized = issueless(1, "A")
        assertEquals("FISKALIZOVAN", invoiceStatusStyle(fiscalized).label)
        assertEquals(WebTone.RED, invoiceStatusStyle(fiscalized, stuck = true).tone)
        assertTrue(invoiceStatusStyle(fiscalized.copy(correctedByInvoiceId = 9)).struck)
        assertEquals("STORNO", invoiceStatusStyle(fiscalized.copy(invType = "CORRECTIVE")).label)
        assertEquals("ČEKA SINH.", invoiceStatusStyle(fiscalized.copy(status = "PENDING_SYNC", correctedByInvoiceId = 9)).label)
    }

    /** E-mail recipients: blank addresses dropped, a repeated address (any case) kept once, in source order. */
    @Test
    fun theEmailRecipientsArePrefilledOnce() {
        val prefill = emailRecipientPrefill(" kupac@x.me ", "KUPAC@x.me", "knjige@firma.me")
        assertEquals(listOf("kupac@x.me", "knjige@firma.me"), prefill.map { it.address })
        assertEquals(listOf(RecipientSource.CUSTOMER, RecipientSource.BOOKKEEPING), prefill.map { it.source })
        assertEquals(emptyList<PrefilledRecipient>(), emailRecipientPrefill(null, " ", null))
    }

    private fun schema() = app.sessionManager.getSchemaName()!!

    /** A signed cash invoice of [total] € as the offline engine stores it (under [id] when given), with the outbox row [row] makes for its id; gives that row's id. */
    private fun queueLocal(ordinal: Int, total: Double, vat: Double, id: Long = 0, row: (Long) -> SyncOutbox): Long {
        val now = ZonedDateTime.now(ZoneId.of("Europe/Podgorica")).truncatedTo(ChronoUnit.SECONDS).toOffsetDateTime().toString()
        val dao = app.offlineDatabase
        return runBlocking {
            val invoiceId = dao.offlineInvoiceDao().insert(
                OfflineInvoice(
                    id = id, invoiceNumber = "bu1/$ordinal/2026/tcr1", invoiceOrdinal = ordinal, issueDatetime = now,
                    sendDatetime = now, fiscalDate = now.take(10), businessUnitId = 1,
                    posTerminalId = 1, invoiceType = "CASH", invType = "INVOICE", operatorCode = "op1", tcrCode = "tcr1",
                    businessUnitCode = "bu1", softCode = "sw1", companyPib = "02000000", isIssuerInVat = true,
                    ikof = "IKOF$ordinal", iic = "SIG$ordinal", signedXml = "<x/>", qrUrl = "https://q", totalPrice = total,
                    totalVatAmount = vat, totalPriceWithoutVat = total - vat, totalDiscount = 0.0,
                    paymentMethods = """[{"type":"BANKNOTE","amount":$total}]""", sameTaxes = "[]", operatorUserId = 1,
                    schemaName = schema(),
                ),
            )
            dao.syncOutboxDao().insert(row(invoiceId))
        }
    }

    /** Arms a fault on the stand-in's operator console. */
    private fun stubConsole(path: String) {
        val url = java.net.URL(StubBackend.start().removeSuffix("api/") + "stub/$path")
        (url.openConnection() as java.net.HttpURLConnection).run { requestMethod = "POST"; responseCode.also { disconnect() } }
    }

    /** A list row as the backend sends it, with only what the rules read. */
    private fun issueless(id: Int, ikof: String) = InvoiceListResponse(
        id = id, invoiceNumber = "bu/$id/2025/tcr", internalNumber = id, status = "FISCALIZED", invoiceType = "CASH",
        invType = "INVOICE", iicRef = null, originalIssueDateTime = null, paymentMethods = null, issueDatetime = null,
        sendDatetime = null, payDeadline = null, taxPeriod = null, supplyDate = null, customerName = null,
        customerIdNumber = null, customerIdentificationType = null, customerAddress = null, customerCity = null,
        customerPostalCode = null, customerCountry = null, customerPhone = null, customerEmail = null,
        totalPriceWithoutVat = 10.0, totalVatAmount = 2.1, totalPrice = 12.1, totalDiscount = 0.0, notes = null,
        operatorCode = null, invoiceSnapshot = null, invoiceLines = null, contact = null, businessUnit = null,
        montenegroInvoice = me.jalvavia.data.model.invoice.MontenegroInvoiceInfo(ikof = ikof),
        correctedByInvoiceId = null, replacedInvoiceId = null, createdFromInvoiceId = null,
    )
}
