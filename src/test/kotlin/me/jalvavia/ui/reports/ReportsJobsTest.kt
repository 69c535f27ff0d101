package me.jalvavia.ui.reports

import android.os.Looper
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
import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportType
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.tour.signInAs
import me.jalvavia.util.network.NetworkStatus
import me.jalvavia.util.network.NetworkStatusManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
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
        Robolectric.buildActivity(ReportsComposeActivity::class.java).setup()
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
        val db = app.offlineDatabase
        val sale = OfflineInvoice(
            invoiceNumber = "bu/1/2026/tc", invoiceOrdinal = 1, issueDatetime = "${today}T10:00:00+01:00", sendDatetime = "",
            fiscalDate = today.toString(), businessUnitId = 1, posTerminalId = 1, invoiceType = "CASH", invType = "INVOICE",
            operatorCode = "op", tcrCode = "tc", businessUnitCode = "bu", softCode = "sw", companyPib = "1", isIssuerInVat = true,
            ikof = "ikof", iic = "iic", signedXml = "", qrUrl = "", totalPrice = 12.1, totalVatAmount = 2.1,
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
        val closed = ServerSocket(0).use { it.localPort }
        val unreachable = Retrofit.Builder().baseUrl("http://127.0.0.1:$closed/api/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(InvoiceService::class.java)
        ReportsViewModel::class.java.getDeclaredField("invoiceService").apply { isAccessible = true }.set(vm, unreachable)

        vm.selectReportType(ReportType.BALANCE_SNAPSHOT)

        val data = await { vm.uiState.value.reportData }
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        assertTrue(data.builtOnDevice)
        assertEquals(BigDecimal("12.10"), data.totals!!.turnover)
    }
}
