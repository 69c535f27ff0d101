package me.jalvavia.ui.lezaljke

import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.tour.signInAs
import me.jalvavia.ui.reports.ShadowPdfDocument
import me.jalvavia.ui.reports.ShadowPdfRenderer
import me.jalvavia.ui.reports.ShadowPdfRendererPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The sunbed jobs, run through the sunbed board and LezaljkeViewModel against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class LezaljkeJobsTest {

    companion object {
        private lateinit var api: String

        @BeforeClass @JvmStatic
        fun backend() {
            api = StubBackend.start()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication

    @get:Rule
    val opened = OpenedScreens()

    /** Waits, running the main looper, until [read] gives a value. */
    private fun <T> await(read: () -> T?): T = awaitValue(read = read)

    /** The waiter (user 3) signs in on terminal 1 without a PIN; the day's cash deposit is in. */
    private fun signIn() {
        signInAs(app, "konobar@stub.test", "konobar123")
        app.apiClient.cashDepositService.registerCashDeposit(CashDepositRequest("INITIAL", 50.0, 1)).execute()
    }

    /** The board's model once the beach section's chairs and the rental articles are in. */
    private fun board(): LezaljkeViewModel {
        val vm = LezaljkeViewModel()
        await { vm.chairsLoaded.value.takeIf { it && vm.rentalArticles.value.size == 2 && !vm.isRefreshing.value } }
        return vm
    }

    private fun LezaljkeViewModel.chair(label: String): TableStatus = chairs.value.values.first { it.label == label }

    /** The text of the toast that tells a finished sale or release, printed or not. */
    private fun LezaljkeViewModel.told(): String = await {
        when (val t = toast.value) {
            is LezaljkeViewModel.Toast.Success -> t.text
            is LezaljkeViewModel.Toast.NotPrinted -> t.text
            is LezaljkeViewModel.Toast.Error -> error(t.text)
            else -> null
        }
    }

    @Test
    fun aFreeChairIsRentedFromTheBoard() {
        signIn()
        opened += Robolectric.buildActivity(LezaljkeComposeActivity::class.java).setup()
        assertTrue(Ui.waitFor("A1"))

        Ui.click("A1")
        assertTrue(Ui.waitFor("Izdaj ležaljku A1"))
        Ui.click("Gotovina")

        assertTrue(Ui.waitFor("Ležaljka A1 izdata"))
        val a1 = board().chair("A1")
        assertEquals(3, a1.lockedByUserId)
        assertEquals(10.0, a1.sessionSalesTotal, 0.001)
    }

    /** The receipts of this terminal's print queue that went to paper. */
    private fun printedReceipts(): Int = runBlocking { app.printQueueService.observeAll().first() }.count { it.status == "printed" }

    @Test
    fun anExtraIsSoldOnARentedChairAndItsReceiptPrints() {
        signIn()
        val vm = board()
        val printed = printedReceipts()
        vm.rentChair(vm.chair("B1"), "BANKNOTE")
        assertEquals("Ležaljka B1 izdata", vm.told())
        opened += Robolectric.buildActivity(LezaljkeComposeActivity::class.java).setup()
        assertTrue(Ui.waitFor("B1"))

        Ui.click("B1")
        assertTrue(Ui.waitFor("Dodaj: Ležaljka - dan"))
        Ui.click("Dodaj: Ležaljka - dan")
        Ui.click("Kartica")

        assertTrue(Ui.waitFor("Prodaja na ležaljku B1"))
        assertFalse(Ui.has("nije odštampan"))
        val b1 = await { app.apiClient.tableService.getTableStatus(3).execute().body()!!.data.first { it.label == "B1" }.takeIf { it.sessionSalesCount == 2 } }
        assertEquals(24.0, b1.sessionSalesTotal, 0.001)
        assertEquals(printed + 2, printedReceipts())
    }

    /** On a waiter's terminal the main terminal issues the chair's invoice and, not heard online, leaves its receipt here. */
    @Test
    fun aChairRentedOnAWaitersTerminalPrintsTheRoutedReceiptHere() {
        // The devices that the earlier tests approved for the main terminal (1) stay heard online on the stand-in; none is here.
        JsonParser.parseString(StubBackend.console(api, "devices", null)).asJsonObject.getAsJsonArray("data").map { it.asJsonObject }
            .filter { it.get("posTerminalId")?.takeUnless { id -> id.isJsonNull }?.asInt == 1 }
            .forEach { StubBackend.console(api, "devices/${it.get("deviceId").asString}/revoke") }
        signInAs(app, "konobar@stub.test", "konobar123", terminalId = 2)
        app.apiClient.cashDepositService.registerCashDeposit(CashDepositRequest("INITIAL", 50.0, 2)).execute()
        val vm = board()
        val printed = printedReceipts()

        vm.rentChair(vm.chair("A2"), "CARD")

        assertEquals(LezaljkeViewModel.Toast.Success("Ležaljka A2 izdata"), await { vm.toast.value })
        assertEquals(printed + 1, printedReceipts())
    }

    @Test
    fun aRentedCanopyIsReleasedFromTheBoard() {
        signIn()
        val vm = board()
        vm.rentChair(vm.chair("A3"), "BANKNOTE")
        assertEquals("Baldahin A3 izdat", vm.told())
        opened += Robolectric.buildActivity(LezaljkeComposeActivity::class.java).setup()
        assertTrue(Ui.waitFor("A3"))

        Ui.click("A3")
        assertTrue(Ui.waitFor("Oslobodi"))
        Ui.click("Oslobodi")

        assertTrue(Ui.waitFor("Baldahin A3 oslobođen"))
        val a3 = board().chair("A3")
        assertFalse(a3.isOccupied)
        assertEquals(0, a3.sessionSalesCount)
    }

    /** A chair without a price, one already rented, or an extra sale with an empty cart is refused before any invoice is made. */
    @Test
    fun aChairThatCannotBeRentedIsRefused() {
        signIn()
        val vm = board()

        vm.rentChair(vm.chair("A2").copy(lockedByUserId = null, rentalPrice = null), "BANKNOTE")
        assertEquals(LezaljkeViewModel.Toast.Error("Cijena ležaljke nije definisana."), vm.toast.value)
        vm.rentChair(vm.chair("A2").copy(lockedByUserId = 2), "BANKNOTE")
        assertEquals(LezaljkeViewModel.Toast.Error("Ležaljka je već izdata."), vm.toast.value)
        vm.sellExtra(vm.chair("A2").copy(lockedByUserId = 3), emptyList(), "CARD")
        assertEquals(LezaljkeViewModel.Toast.Error("Korpa je prazna"), vm.toast.value)
        assertFalse(vm.opInFlight.value)
    }
}
