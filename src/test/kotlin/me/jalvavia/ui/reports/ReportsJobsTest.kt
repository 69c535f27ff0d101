package me.jalvavia.ui.reports

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalTime
import java.time.Duration
import java.math.BigDecimal
import java.net.ServerSocket
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.remote.InvoiceService
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.report.Cashier
import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportType
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.tour.signInAs
import me.jalvavia.ui.invoices.formatDocDate
import me.jalvavia.util.network.NetworkStatus
import me.jalvavia.util.network.NetworkStatusManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The report jobs, run through the Izvještaji screen and ReportsViewModel against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class ReportsJobsTest {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            StubBackend.start()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication

    @get:Rule
    val opened = OpenedScreens()

    private fun <T> await(read: () -> T?): T = awaitValue(idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }, read = read)

    /** The admin picks the company, then terminal 1. */
    @Before
    fun signIn() {
        signInAs(app, "admin@stub.test", "admin123", idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) })
    }

    private val today get() = LocalDate.now(app.settingsManager.appZoneId)

    /** Two espressos and a juice sold on terminal 1, after the day's deposit; what they came to. */
    private fun sell(): BigDecimal {
        val api = app.apiClient
        api.cashDepositService.registerCashDeposit(CashDepositRequest(operation = "INITIAL", amount = 50.0, posTerminalId = 1)).execute()
        return listOf(1 to 2, 3 to 1).sumOf { (product, quantity) ->
            val sale = InvoiceRequest().apply {
                posTerminalId = 1
                lineItems = listOf(InvoiceRequest.LineItem(productId = product, quantity = BigDecimal(quantity)))
            }
            BigDecimal(api.invoiceService.createInvoice(sale).execute().body()!!.data!!.totalPrice)
        }
    }

    /** Opens [type], sets its parameters and runs it; the result. */
    private fun report(vm: ReportsViewModel, type: ReportType, params: ReportsViewModel.() -> Unit = {}): ReportData {
        vm.selectReportType(type)
        vm.params()
        vm.generateReport()
        return await { vm.uiState.value.reportData }
    }

    private fun daily(vm: ReportsViewModel) = report(vm, ReportType.DAILY) { selectSingleDate(today) }.totals!!.turnover

    private fun period(vm: ReportsViewModel) =
        report(vm, ReportType.PERIODIC) { selectDateRange(today.minusDays(6), today) }.totals!!.turnover

    @Test
    fun theDailyAndThePeriodReportsAddUpTheSales() {
        val vm = ReportsViewModel(app)
        val dailyBefore = daily(vm)
        val periodBefore = period(vm)

        val sold = sell()

        assertEquals(0, (dailyBefore + sold).compareTo(daily(vm)))
        assertEquals(0, (periodBefore + sold).compareTo(period(vm)))
    }

    @Test
    fun theReportByArticleListsTheSoldArticles() {
        sell()
        val vm = ReportsViewModel(app)

        val data = report(vm, ReportType.SALES_BY_PRODUCTS) { selectDateRange(today, today) }

        val sold = data.sections.orEmpty().flatMap { it.items.orEmpty() }.associate { it.productName to it.quantity }
        assertTrue(sold.getValue("Espresso")!! >= BigDecimal(2))
        assertTrue(sold.getValue("Sok od narandže")!! >= BigDecimal.ONE)
        assertTrue(reportTiles(ReportType.SALES_BY_PRODUCTS, data).any { it.label == "Espresso" })
    }

    @Test
    fun aPeriodEndingBeforeItStartsIsNotAsked() {
        val vm = ReportsViewModel(app)
        vm.selectReportType(ReportType.PERIODIC)
        vm.selectDateRange(today, today.minusDays(1))

        vm.generateReport()

        assertEquals(ParamError(ReportParam.PERIOD, "Početni datum mora biti prije krajnjeg"), vm.uiState.value.paramError)
        assertNull(vm.uiState.value.reportData)
        assertEquals(false, vm.uiState.value.isLoading)
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun theReportIsPreviewedZoomedAndPrinted() {
        await { app.thermalPrinter.isAvailable().takeIf { it } }
        // Robolectric's network is not validated; the device is told it is up, as its network callback would.
        NetworkStatusManager.updateNetworkStatus(NetworkStatus.AVAILABLE, "test")
        opened += Robolectric.buildActivity(ReportsComposeActivity::class.java).setup()
        assertTrue(Ui.waitFor("Periodični izvještaj"))

        Ui.click("Periodični izvještaj")
        assertTrue(Ui.waitFor("Generiši izvještaj"))
        Ui.click("Generiši izvještaj")
        assertTrue(Ui.waitFor("Pregled"))
        Ui.click("Pregled")
        assertTrue(Ui.waitFor("Stranica 1"))
        assertTrue(Ui.has("100%"))
        Ui.click("Uvećaj")
        assertTrue(Ui.waitFor("125%"))
        Ui.click("Štampaj")

        assertTrue(Ui.waitFor("Izvještaj je odštampan."))
        assertTrue(ShadowLog.getLogsForTag("MockPrinter").any { it.msg.startsWith("printBitmap:") })
    }

    @Test
    fun offlineWithTheBackendUnreachableTheBalanceIsBuiltOnTheDevice() {
        val vm = offlineWithOneSale(fic = null)

        vm.selectReportType(ReportType.BALANCE_SNAPSHOT)

        val data = await { vm.uiState.value.reportData }
        leaveOffline()
        assertTrue(data.builtOnDevice)
        assertEquals(BigDecimal("12.10"), data.totals!!.turnover)
    }

    @Test
    fun offlineAJournalShowsAnInvoiceWithItsOwnFiscalCodeAsFiscalized() {
        val vm = offlineWithOneSale(fic = "fic-1")

        val data = report(vm, ReportType.ELECTRONIC_JOURNAL) { selectDateRange(today, today) }
        leaveOffline()
        val invoice = data.entries!!.single { it.invoice != null }.invoice!!
        assertEquals("fic-1", invoice.jikr)
        assertEquals(false, invoice.isOffline)
    }

    /** Offline mode with one cash sale of 12,10 € stored on the device (with [fic] if given) and the backend unreachable. */
    private fun offlineWithOneSale(fic: String?): ReportsViewModel {
        val db = app.offlineDatabase
        val sale = OfflineInvoice(
            invoiceNumber = "bu/1/2026/tc", invoiceOrdinal = 1, issueDatetime = "${today}T10:00:00+01:00", sendDatetime = "",
            fiscalDate = today.toString(), businessUnitId = 1, posTerminalId = 1, invoiceType = "CASH", invType = "INVOICE",
            operatorCode = "op", tcrCode = "tc", businessUnitCode = "bu", softCode = "sw", companyPib = "1", isIssuerInVat = true,
            ikof = "ikof", iic = "iic", fic = fic, signedXml = "", qrUrl = "", totalPrice = 12.1, totalVatAmount = 2.1,
            totalPriceWithoutVat = 10.0, totalDiscount = 0.0, paymentMethods = """[{"type":"BANKNOTE","amount":12.1}]""",
            sameTaxes = """[{"vatRate":21,"priceBeforeVat":10,"vatAmount":2.1}]""", operatorUserId = 1,
            schemaName = app.sessionManager.getSchemaName()!!,
        )
        runBlocking(Dispatchers.IO) {
            db.clearAllTables()
            db.offlineInvoiceDao().insert(sale)
        }
        app.terminalConfigStore.setOfflineMode(true)
        val vm = ReportsViewModel(app)
        // The backend stops answering: the model's invoice service is pointed at a closed port of this machine.
        vm.askAt(ServerSocket(0).use { it.localPort })
        return vm
    }

    private fun leaveOffline() {
        runBlocking(Dispatchers.IO) { app.offlineDatabase.clearAllTables() }
        app.terminalConfigStore.setOfflineMode(false)
    }

    /** Points the model's invoice service at [port] of this machine. */
    private fun ReportsViewModel.askAt(port: Int) {
        val service = Retrofit.Builder().baseUrl("http://127.0.0.1:$port/api/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(InvoiceService::class.java)
        ReportsViewModel::class.java.getDeclaredField("invoiceService").apply { isAccessible = true }.set(this, service)
    }

    private fun openScreen(): ReportsViewModel {
        NetworkStatusManager.updateNetworkStatus(NetworkStatus.AVAILABLE, "test")
        val activity = Robolectric.buildActivity(ReportsComposeActivity::class.java).setup().also { opened += it }.get().also { Ui.idle() }
        return ViewModelProvider(activity)[ReportsViewModel::class.java]
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun theJournalShowsItsDaysAndAnExactTimeWindowCutsIt() {
        sell()
        val vm = openScreen()
        Ui.click("Elektronski žurnal")
        assertTrue(Ui.waitFor("Tačno vrijeme"))
        Ui.click("Danas")
        Ui.click("Generiši izvještaj")
        assertTrue(Ui.waitFor("Dnevni zbir"))
        assertTrue(Ui.has(formatDocDate(today)))

        fun time(field: String, hours: String) {
            Ui.click(field)
            Ui.type(hours, "za sate")
            Ui.type("00", "za minute")
            Ui.click("U redu")
        }
        Ui.click("Promjena")
        Ui.click("Tačno vrijeme")
        time("00:00", "10")
        time("23:59", "09")
        Ui.click("Generiši izvještaj")
        assertTrue(Ui.waitFor("Vrijeme završetka mora biti poslije vremena početka."))

        // An hour of the day that the sales just made are not in.
        val hour = if (LocalTime.now(app.settingsManager.appZoneId).hour >= 12) 0 else 22
        time("10:00", "%02d".format(hour))
        time("09:00", "%02d".format(hour + 1))
        Ui.click("Generiši izvještaj")
        assertEquals(0, await { vm.uiState.value.reportData }.summary!!.totalInvoices)
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun aReportTheBackendDoesNotAnswerShowsWhyUntilClosed() {
        val vm = openScreen()
        vm.askAt(ServerSocket(0).use { it.localPort })
        Ui.click("Periodični izvještaj")
        Ui.click("Generiši izvještaj")
        assertTrue(Ui.waitFor(ReportPrint.CLOSE_LABEL))
        val error = vm.uiState.value.error!!
        assertTrue(Ui.has(error))

        Ui.click(ReportPrint.CLOSE_LABEL)

        assertNull(vm.uiState.value.error)
        assertFalse(Ui.has(error))
    }

    @Test
    fun aCashierPageThatFailsKeepsThoseListedAndEndsTheLoading() {
        val vm = ReportsViewModel(app)
        await { vm.uiState.value.cashiersTotal }
        fun page(from: Int) = (from until from + CASHIER_PAGE).map { Cashier(it, null, "K", "$it") }
        // Page 2 of 3 answers, page 3 fails.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/users/cashiers") { exchange ->
                val second = exchange.requestURI.query.split('&').contains("page=2")
                val body = if (second) Gson().toJson(mapOf("data" to mapOf("data" to page(2000)))) else "{}"
                exchange.sendResponseHeaders(if (second) 200 else 500, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        vm.askAt(server.address.port)
        vm._uiState.value = vm.uiState.value.copy(cashiers = page(1000), cashiersTotal = 250)

        vm.loadRemainingCashiers()

        val state = await { vm.uiState.value.takeIf { !it.cashiersLoadingMore } }
        server.stop(0)
        assertEquals(200, state.cashiers.size)
    }

    @Test
    fun withEscPosOnThePreviewedReportIsPrintedAsText() {
        await { app.thermalPrinter.isAvailable().takeIf { it } }
        val vm = ReportsViewModel(app)
        period(vm)
        vm._uiState.value = vm.uiState.value.copy(previewPdfFile = File(app.cacheDir, "report.pdf"), showPdfPreview = true)
        app.settingsManager.setUseEscPosPrinting(true)

        vm.printPreviewedPdf()

        await { vm.uiState.value.takeIf { !it.isPrinting } }
        app.settingsManager.setUseEscPosPrinting(false)
        assertTrue(vm.uiState.value.printSuccess)
        assertTrue(ShadowLog.getLogsForTag("MockPrinter").any { it.msg.startsWith("printRaw:") })
    }
}
