package me.jalvavia.ui.lezaljke

import java.math.BigDecimal
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.tour.signInAs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sunbed jobs, run through the sunbed board and LezaljkeViewModel against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class LezaljkeJobsTest {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            StubBackend.start()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication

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
        Robolectric.buildActivity(LezaljkeComposeActivity::class.java).setup()
        assertTrue(Ui.waitFor("A1"))

        Ui.click("A1")
        assertTrue(Ui.waitFor("Izdaj ležaljku A1"))
        Ui.click("Gotovina")

        assertTrue(Ui.waitFor("Ležaljka A1 izdata"))
        val a1 = board().chair("A1")
        assertEquals(3, a1.lockedByUserId)
        assertEquals(10.0, a1.sessionSalesTotal, 0.001)
    }

    @Test
    fun anExtraIsSoldOnARentedChair() {
        signIn()
        val vm = board()
        vm.rentChair(vm.chair("B1"), "BANKNOTE")
        assertEquals("Ležaljka B1 izdata", vm.told())
        vm.consumeToast()
        await { vm.chair("B1").takeIf { it.isOccupied && !vm.opInFlight.value } }

        val espresso = InvoiceRequest.LineItem(productId = 1, name = "Espresso", quantity = BigDecimal(2),
            unitPriceWithVat = BigDecimal("1.50"), vatGroupId = 1, measureUnitId = 1)
        vm.sellExtra(vm.chair("B1"), listOf(espresso), "CARD")

        assertEquals("Prodaja na ležaljku B1", vm.told())
        val b1 = await { vm.chair("B1").takeIf { it.sessionSalesCount == 2 } }
        assertEquals(15.0, b1.sessionSalesTotal, 0.001)
    }

    @Test
    fun aRentedCanopyIsReleasedFromTheBoard() {
        signIn()
        val vm = board()
        vm.rentChair(vm.chair("A3"), "BANKNOTE")
        assertEquals("Baldahin A3 izdat", vm.told())
        Robolectric.buildActivity(LezaljkeComposeActivity::class.java).setup()
        assertTrue(Ui.waitFor("A3"))

        Ui.click("A3")
        assertTrue(Ui.waitFor("Oslobodi"))
        Ui.click("Oslobodi")

        assertTrue(Ui.waitFor("Baldahin A3 oslobođen"))
        val a3 = board().chair("A3")
        assertFalse(a3.isOccupied)
        assertEquals(0, a3.sessionSalesCount)
    }

    /** A chair without a price, or one already rented, is refused before any invoice is made. */
    @Test
    fun aChairThatCannotBeRentedIsRefused() {
        signIn()
        val vm = board()

        vm.rentChair(vm.chair("A2").copy(rentalPrice = null), "BANKNOTE")
        assertEquals(LezaljkeViewModel.Toast.Error("Cijena ležaljke nije definisana."), vm.toast.value)
        vm.rentChair(vm.chair("A2").copy(lockedByUserId = 2), "BANKNOTE")
        assertEquals(LezaljkeViewModel.Toast.Error("Ležaljka je već izdata."), vm.toast.value)
        assertFalse(vm.opInFlight.value)
    }
}
