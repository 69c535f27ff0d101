package me.jalvavia.ui.sales.compose

import android.content.Intent
import android.os.Looper
import java.math.BigDecimal
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.TableModeContext
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.ui.auth.compose.AuthState
import me.jalvavia.ui.auth.compose.AuthViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The waiter's sales on "Konobar 1" (terminal 2, not the main one): a sale routed to the main
 * terminal, and a table ordered in segments and closed with one summary invoice.
 */
@RunWith(RobolectricTestRunner::class)
class WaiterSalesJobsTest {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            StubBackend.start()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication

    @get:Rule
    val opened = OpenedScreens()

    /** Waits, running the main looper, until [read] gives a value. */
    private fun <T> await(read: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        error("not reached")
    }

    /** The waiter (user 3) signs in on terminal 2 without a PIN; the day's deposit is in; the sales model loads. */
    private fun salesModel(table: TableModeContext? = null): InvoiceViewModel {
        signIn()
        val vm = InvoiceViewModelFactory(app, table).create(InvoiceViewModel::class.java)
        await { vm.filteredProducts.value.takeIf { it.size >= 2 } }
        return vm
    }

    private fun signIn() {
        val auth = AuthViewModel(app)
        auth.login("konobar@stub.test", "konobar123")
        val picker = await { (auth.authState.value as? AuthState.TerminalPicker)?.takeIf { it.terminals.isNotEmpty() } }
        auth.selectTerminalFromPicker(picker.terminals.first { it.id == 2 })
        await { auth.authState.value as? AuthState.Success }
        app.apiClient.cashDepositService.registerCashDeposit(CashDepositRequest("INITIAL", 50.0, 2)).execute()
    }

    private fun openOrderCount(table: Int) =
        app.apiClient.tableService.getTableStatus(1).execute().body()!!.data.first { it.id == table }.orderCount

    @Test
    fun aWaitersSaleIsIssuedByTheMainTerminal() {
        val vm = salesModel()
        vm.addToCart(vm.filteredProducts.value.first())
        val total = vm.calculateFiscalTotal()

        vm.createInvoice(listOf(InvoiceRequest.PaymentItem(PaymentMethod.CASH.apiValue, total)))

        val receipt = await { vm.invoiceSuccess.value }
        assertEquals(0, total.compareTo(receipt.totalPriceWithVat))
        // The main terminal issued it: the receipt carries the routing's answer.
        assertTrue(receipt.routedPrint?.correlationId.orEmpty().isNotBlank())
        assertTrue(vm.cart.value.isEmpty())
    }

    @Test
    fun aTableIsOrderedInSegmentsAndClosedWithOneSummaryInvoice() {
        app.settingsManager.setSegmentsEnabled(true)
        val vm = salesModel(TableModeContext(tableId = 3, tableLabel = "S3", sectionId = 1))
        await { vm.openOrdersLoaded.value.takeIf { it } }
        val (a, b) = vm.filteredProducts.value
        vm.addToCart(a)
        vm.startNewSegment()
        vm.addToCart(b)
        assertEquals(listOf(0, 1), vm.cart.value.map { it.segmentIndex })

        vm.sendOrderForTable()

        await { vm.openOrders.value.takeIf { it.size == 1 && vm.cart.value.isEmpty() } }
        assertEquals(1, openOrderCount(3))
        vm.consumeTableOpDone()

        vm.createInvoice(listOf(InvoiceRequest.PaymentItem(PaymentMethod.CASH.apiValue, BigDecimal.ZERO)))

        await { vm.tableOpDone.value.takeIf { it } }
        assertEquals(0, openOrderCount(3))
        val summary = app.apiClient.invoiceService.getInvoices(page = 1, perPage = 50, invType = "SUMMARY", tableId = 3)
            .execute().body()!!.data.data!!.last()
        assertEquals(0, (BigDecimal(a.price) + BigDecimal(b.price)).compareTo(BigDecimal.valueOf(summary.totalPrice)))
        // The main terminal is not heard online, so the backend leaves the summary's receipt to
        // this terminal, which puts it on its own print queue.
        await {
            runBlocking { app.printQueueService.observeAll().first() }.firstOrNull { it.invoiceNumber == summary.invoiceNumber }
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun aTableIsOrderedAndClosedOnTheTabletLayout() {
        app.settingsManager.setTabletLayout(true)
        signIn()
        val table = Intent(app, InvoiceComposeActivity::class.java)
            .putExtra("table_id", 2).putExtra("table_label", "S2").putExtra("section_id", 1)
        Robolectric.buildActivity(InvoiceComposeActivity::class.java, table).setup().also { opened += it }
        assertTrue(Ui.waitFor("Espresso") && Ui.has("S2"))

        Ui.click("Espresso")
        Ui.click("ORDER")

        assertTrue(Ui.waitFor("Otvorene narudžbine (1)", 30_000))
        assertEquals(1, openOrderCount(2))
        // With the orders in, GOTOVINA closes the table on an empty cart as one summary invoice.
        Ui.click("GOTOVINA")
        awaitValue(idle = { Ui.idle() }) { openOrderCount(2).takeIf { it == 0 } }
    }
}
