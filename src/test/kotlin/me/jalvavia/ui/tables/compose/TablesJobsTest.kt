package me.jalvavia.ui.tables.compose

import android.os.VibratorManager
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.model.table.TransferUserRequest
import me.jalvavia.data.sync.TablesEvent
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.tour.signInAs
import me.jalvavia.ui.sales.compose.InvoiceComposeActivity
import me.jalvavia.util.terminal.TerminalState
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The tables jobs, run through TablesViewModel and the tables screen against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class TablesJobsTest {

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

    /** The waiter (user 3) signs in on terminal 1 without a PIN. */
    private fun signIn() {
        signInAs(app, "konobar@stub.test", "konobar123")
    }

    /** Hands [table] to [user], as the transfer-user endpoint does. */
    private fun hold(table: Int, user: Int) {
        app.apiClient.tableService.transferUser(table, TransferUserRequest(user, UUID.randomUUID().toString())).execute()
    }

    /** An open order on [table] as the sales screen sends it (one sandwich); gives its ikof. */
    private fun order(table: Int): String {
        app.apiClient.cashDepositService.registerCashDeposit(CashDepositRequest("INITIAL", 50.0, 1)).execute()
        val request = InvoiceRequest().apply {
            posTerminalId = 1
            businessUnitId = 1
            tableId = table
            lineItems = listOf(InvoiceRequest.LineItem(productId = 5, name = "Sendvič", quantity = BigDecimal.ONE,
                unitPriceWithVat = BigDecimal("4.50"), vatGroupId = 2, measureUnitId = 1))
            paymentItems = listOf(InvoiceRequest.PaymentItem("ORDER", BigDecimal("4.50")))
        }
        return app.apiClient.invoiceService.createInvoice(request).execute().body()!!.data.ikof!!
    }

    /** The model once it shows the statuses of [section]. */
    private fun tables(section: Int = 1): TablesViewModel {
        val vm = TablesViewModel()
        await { vm.statusesSectionId.value }
        vm.selectSection(section)
        vm.refresh()
        await { vm.statusesSectionId.value?.takeIf { it == section && !vm.isRefreshing.value } }
        return vm
    }

    private fun TablesViewModel.table(label: String) = tableStatuses.value.values.first { it.label == label }

    private fun <T> TablesViewModel.awaitToast(pick: (TablesViewModel.Toast) -> T?): T = await { toast.value?.let(pick) }

    @Test
    fun theTablesOfEachSectionShowWithTheirState() {
        signIn()
        hold(1, 3)
        hold(2, 2)

        val vm = tables()

        assertEquals(listOf("Sala", "Terasa"), vm.sections.value.map { it.name })
        assertEquals(listOf("S1", "S2", "S3"), vm.tableStatuses.value.values.map { it.label }.sorted())
        assertEquals(TableState.MINE, tableState(vm.table("S1"), 3))
        assertEquals(TableState.OTHER, tableState(vm.table("S2"), 3))
        vm.selectSection(2)
        await { vm.tableStatuses.value.values.map { it.label }.sorted().takeIf { it == listOf("T1", "T2") } }
    }

    @Test
    fun aTableOpensTheSalesScreenInTableMode() {
        signIn()
        app.settingsManager.setTablesViewMode(SettingsManager.TablesViewMode.GRID)
        val screen = Robolectric.buildActivity(TablesComposeActivity::class.java).setup().also { opened += it }.get()

        assertTrue(Ui.waitFor("S3"))
        Ui.click("S3")

        val next = shadowOf(screen).nextStartedActivity
        assertEquals(InvoiceComposeActivity::class.java.name, next.component?.className)
        assertEquals(3, next.getIntExtra("table_id", -1))
        assertEquals("S3", next.getStringExtra("table_label"))
        assertEquals(1, next.getIntExtra("section_id", -1))
    }

    @Test
    fun aTableIsTransferredToAFreeTable() {
        signIn()
        order(4)
        val vm = tables(section = 2)

        vm.startTableTransferMode()
        vm.setTableTransferSource(vm.table("T1"))
        vm.commitTableTransfer(vm.table("T2")) {}

        assertEquals("Sto T1 premješten na T2", vm.awaitToast { (it as? TablesViewModel.Toast.Success)?.text })
        assertEquals(TablesViewModel.TransferMode.None, vm.transferMode.value)
        await { vm.table("T1").takeIf { it.orderCount == 0 && !vm.isRefreshing.value } }
        assertEquals(3, vm.table("T2").lockedByUserId)
        assertTrue(vm.table("T2").orderCount >= 1)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")   // the snackbar clear of the tables
    fun aTableIsHandedToAnotherWaiterAndTheBoardLeavesTransferMode() {
        signIn()
        hold(1, 3)
        order(1)
        app.settingsManager.setTablesViewMode(SettingsManager.TablesViewMode.GRID)
        val screen = Robolectric.buildActivity(TablesComposeActivity::class.java).setup().also { opened += it }.get()
        assertTrue(Ui.waitFor("S1"))

        Ui.click("Prenos korisnika")
        Ui.click("S1")
        assertTrue(Ui.waitFor("Marko Konobar"))   // the dialog's list, as S2's tile may name Kosta Kasir too
        Ui.click("Kosta Kasir")

        assertTrue(Ui.waitFor("S1 prenijet na drugog korisnika"))
        assertFalse(Ui.has("izaberite sto"))
        assertEquals(2, app.apiClient.tableService.getTableStatus(1).execute().body()!!.data.first { it.id == 1 }.lockedByUserId)
        Ui.click("S3")
        assertEquals(3, shadowOf(screen).nextStartedActivity.getIntExtra("table_id", -1))
        hold(1, 3)   // back to this waiter, as the other tests of this class take S1
    }

    /** A refused user transfer keeps transfer mode and holds the reason for the dialog, which stays open. */
    @Test
    fun aRefusedUserTransferStaysInTransferMode() {
        signIn()
        val vm = tables()
        vm.startUserTransferMode()
        var closed = false

        runBlocking { vm.commitUserTransfer(2, vm.table("S1").copy(id = 999)) { closed = true } }

        assertFalse(closed)
        assertEquals(TablesViewModel.TransferMode.UserTransferPicking, vm.transferMode.value)
        assertTrue(vm.userTransferError.value.orEmpty().isNotBlank())
        assertFalse(vm.transferInFlight.value)
    }

    @Test
    fun readyKitchenItemsAreAcknowledgedAsServed() {
        signIn()
        val ikof = order(1)
        OkHttpClient().newCall(Request.Builder().url(api.removeSuffix("api/") + "stub/kitchen/$ikof/done")
            .post("".toRequestBody()).build()).execute().close()
        val vm = tables()
        await { vm.tableReadyCounts.value[1] }

        vm.acknowledgeReady(1)

        await { vm.tableReadyCounts.value.takeIf { 1 !in it } }
        await {
            val orders = app.apiClient.tableService.getTableStatus(1).execute().body()!!.data.first { it.id == 1 }.orders.orEmpty()
            orders.first { it.ikof == ikof }.lines.orEmpty().takeIf { lines -> lines.all { it.served == true } }
        }
    }

    @Test
    fun theWaiterIsAlertedWhenHisKitchenOrderIsReady() {
        signIn()
        hold(1, 3)
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        app.terminalConfigStore.isTblModuleEnabled = true   // terminal 1 has the TBL module, as its heartbeat tells
        app.settingsManager.setKitchenReadyAlertEnabled(true)
        opened += Robolectric.buildActivity(android.app.Activity::class.java).setup()   // the app in front
        // The first look at the board only takes in what is ready already.
        Ui.idle(2_500)
        Thread.sleep(2_000)
        assertFalse(shadowOf(vibrator).isVibrating)

        val ikof = order(1)
        OkHttpClient().newCall(Request.Builder().url(api.removeSuffix("api/") + "stub/kitchen/$ikof/done")
            .post("".toRequestBody()).build()).execute().close()
        app.tablesEventBus.tryEmit(TablesEvent.StatusChanged(sectionId = 1, tableIds = listOf(1)))

        await { shadowOf(vibrator).isVibrating.takeIf { it } }
    }

    /** Job: the kitchen's "done" reaches the terminal over MQTT (tablesChanged) and the board shows the ready badge at once. */
    @Test
    fun theKitchensDoneShowsTheReadyBadgeAtOnce() {
        signIn()
        val terminal = app.terminalManager
        val deviceId = app.secureKeyStore.getDeviceId()
        // The sign-in registers the device; the back office approves it.
        await { terminal.state.value.takeIf { it == TerminalState.WaitingForApproval || it == TerminalState.Active } }
        if (terminal.state.value == TerminalState.WaitingForApproval) {
            StubBackend.console(api, "devices/$deviceId/approve")
            terminal.pollPending()
        }
        // The terminal's "online" goes out after its subscriptions: from then on it gets the commands.
        await {
            JsonParser.parseString(StubBackend.console(api, "devices", null)).asJsonObject["data"].asJsonArray
                .map { it.asJsonObject }.firstOrNull { it["deviceId"].asString == deviceId }?.get("mqttStatus")?.toString()?.takeIf { "online" in it }
        }
        try {
            val ikof = order(1)
            val vm = tables()

            StubBackend.console(api, "kitchen/$ikof/done")

            assertEquals(1, await { vm.tableReadyCounts.value[1] })
        } finally {
            terminal.stop()
        }
    }

    /** A source without orders, or a transfer onto the source table itself, is refused without a request. */
    @Test
    fun impossibleTransfersAreRefusedLocally() {
        signIn()
        hold(1, 3)
        order(1)
        val vm = tables()

        vm.startTableTransferMode()
        vm.setTableTransferSource(vm.table("S3"))
        assertEquals("Izvorni sto nema narudžbine", vm.awaitToast { (it as? TablesViewModel.Toast.Error)?.text })
        assertTrue(vm.transferMode.value is TablesViewModel.TransferMode.TableTransferSourcePicking)

        vm.consumeToast()
        vm.setTableTransferSource(vm.table("S1"))
        vm.commitTableTransfer(vm.table("S1")) {}
        assertEquals("Izvorni i odredišni sto su isti", vm.awaitToast { (it as? TablesViewModel.Toast.Error)?.text })
    }
}
