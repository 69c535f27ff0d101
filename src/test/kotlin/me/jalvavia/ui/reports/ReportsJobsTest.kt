package me.jalvavia.ui.reports

import android.os.Looper
import java.math.BigDecimal
import java.time.LocalDate
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportType
import me.jalvavia.tour.StubBackend
import me.jalvavia.ui.auth.compose.AuthState
import me.jalvavia.ui.auth.compose.AuthViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The report jobs, run through ReportsViewModel against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class ReportsJobsTest {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            StubBackend.start()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication

    private fun <T> await(read: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        error("not reached")
    }

    /** The admin signs in on terminal 1. */
    @Before
    fun signIn() {
        val auth = AuthViewModel(app)
        auth.login("admin@stub.test", "admin123")
        val picker = await { (auth.authState.value as? AuthState.TerminalPicker)?.takeIf { it.terminals.isNotEmpty() } }
        auth.selectTerminalFromPicker(picker.terminals.first { it.id == 1 })
        if (await { auth.authState.value.takeIf { it is AuthState.PinLogin || it is AuthState.Success } } is AuthState.PinLogin) {
            auth.loginWithPin("1234")
            await { auth.authState.value as? AuthState.Success }
        }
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
    fun theReportIsPreviewedAsPdfAndPrinted() {
        sell()
        val vm = ReportsViewModel(app)
        report(vm, ReportType.DAILY) { selectSingleDate(today) }
        await { app.thermalPrinter.isAvailable().takeIf { it } }

        vm.previewReport()
        val pdf = await { vm.uiState.value.previewPdfFile?.takeIf { vm.uiState.value.showPdfPreview } }
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())

        vm.printPreviewedPdf()
        await { vm.uiState.value.takeIf { !it.isPrinting && (it.printSuccess || it.printFailure != null) } }
        assertEquals(null, vm.uiState.value.printFailure)
        assertTrue(vm.uiState.value.printSuccess)
    }
}
