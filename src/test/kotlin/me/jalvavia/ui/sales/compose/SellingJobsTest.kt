package me.jalvavia.ui.sales.compose

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.InvoiceType
import me.jalvavia.data.model.PaymentMethod
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.data.sales.Receipt
import me.jalvavia.tour.AppTour
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.tour.signInAs
import me.jalvavia.ui.reports.ShadowPdfDocument
import me.jalvavia.ui.reports.ShadowPdfRenderer
import me.jalvavia.ui.reports.ShadowPdfRendererPage
import me.jalvavia.util.CurrencyFormatter
import me.jalvavia.util.clock.ClockSkewNotifier
import me.jalvavia.util.network.NetworkStatus
import me.jalvavia.util.network.NetworkStatusManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The selling jobs, run through InvoiceViewModel against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SellingJobsTest {

    companion object {
        private lateinit var api: String
        /** The start command's screen, where the sales screen takes its tablet layout. */
        private const val TABLET = "w800dp-h1280dp-mdpi"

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

    /** The cashier signs in on terminal 1 with the PIN. */
    private fun signIn() {
        signInAs(app, "kasir@stub.test", "kasir123", pin = "5678")
    }

    /** The cashier signs in, then the sales screen's model loads the catalog. */
    private fun salesModel(): InvoiceViewModel {
        signIn()
        val vm = InvoiceViewModelFactory(app).create(InvoiceViewModel::class.java)
        await { vm.filteredProducts.value.takeIf { it.size >= 2 } }
        return vm
    }

    /** Answers the day's first cash-deposit dialog, if the stand-in asks for it, then waits for [outcome]. */
    private fun <T> throughDeposit(vm: InvoiceViewModel, outcome: () -> T?): T = await {
        if (vm.showCashDepositDialog.value) vm.registerCashDeposit(BigDecimal("50.00"))
        outcome()
    }

    private fun price(p: me.jalvavia.data.model.Product) = BigDecimal(p.price)

    @Test
    fun twoArticlesAndAChangedQuantityMakeTheTotal() {
        val vm = salesModel()
        val (a, b) = vm.filteredProducts.value

        vm.addToCart(a)
        vm.addToCart(b)
        vm.updateCartItemQuantity(vm.cart.value.last(), 3.0)

        assertEquals(listOf(1.0, 3.0), vm.cart.value.map { it.quantity })
        val expected = (price(a) + price(b) * BigDecimal(3)).setScale(2, RoundingMode.HALF_UP)
        assertEquals(expected, vm.calculateFiscalTotal())
    }

    @Test
    fun aCashSaleAsksForTheCashThenIssuesAndPrintsTheInvoice() {
        app.settingsManager.setChangeModalEnabled(true)
        val vm = salesModel()
        vm.addToCart(vm.filteredProducts.value.first())
        vm.addToCart(vm.filteredProducts.value[1])
        val total = vm.calculateFiscalTotal()

        vm.createInvoice(listOf(InvoiceRequest.PaymentItem(PaymentMethod.CASH.apiValue, total)))
        val cashDue = throughDeposit(vm) { vm.showChangeModal.value }
        assertEquals(total, cashDue)
        assertTrue(canConfirmChange(tenderedAmount("50"), cashDue))
        vm.confirmChangeModal()

        val receipt = await { vm.invoiceSuccess.value }
        assertEquals(Receipt.Status.FISCALIZED, receipt.status)
        assertEquals(total.compareTo(receipt.totalPriceWithVat), 0)
        assertTrue(vm.cart.value.isEmpty())
        val queued = runBlocking { enqueueReceiptForPrint(app.printQueueService, receipt, app.sessionManager.getSchemaName()!!) }
        assertNotNull(queued)
    }

    @Test
    fun payingWithAnEmptyCartIsRefused() {
        val vm = salesModel()

        vm.showPaymentMethodDialog()

        assertEquals(InvoiceUiState.Error("Korpa je prazna"), vm.uiState.value)
        assertFalse(vm.showPaymentMethodDialog.value)
    }

    @Test
    fun aSplitPaymentIsIssuedWithBothLegs() {
        val vm = salesModel()
        vm.addToCart(vm.filteredProducts.value.first())
        val total = vm.calculateFiscalTotal()
        val cash = BigDecimal("0.50")

        vm.confirmPaymentMethod(InvoiceType.INVOICE, PaymentMethod.SPLIT)
        vm.setSplitPaymentItems(
            splitPaymentItems(
                listOf(
                    SplitPaymentEntry(PaymentMethod.CASH, cash.toPlainString()),
                    SplitPaymentEntry(PaymentMethod.CARD, (total - cash).toPlainString()),
                ),
            ),
        )
        vm.createInvoiceWithDetails(PaymentDetailsData(null, null, LocalDate.now(), LocalDate.now(), YearMonth.now()))

        val receipt = throughDeposit(vm) { vm.invoiceSuccess.value }
        assertEquals(listOf("BANKNOTE", "CARD"), receipt.paymentMethods.map { it.paymentType })
    }

    @Test
    fun aProformaWithAFreeLineIsIssued() {
        val vm = salesModel()
        val (a, b) = vm.filteredProducts.value
        vm.addToCart(a)
        vm.updateCartItemDiscount(vm.cart.value.first(), BigDecimal("100"))
        vm.addToCart(b)

        vm.confirmPaymentMethod(InvoiceType.PROFORMA, PaymentMethod.CASH)
        vm.createInvoiceWithDetails(PaymentDetailsData(null, null, LocalDate.now(), LocalDate.now(), YearMonth.now()))

        val outcome = throughDeposit(vm) { vm.invoiceSuccess.value ?: vm.uiState.value as? InvoiceUiState.Error }
        assertEquals("PROFORMA", (outcome as? Receipt)?.invType)
    }

    @Test
    fun withTheBackendUnreachableTheSaleIsSignedAndQueued() {
        // The connectivity probe starts out counting the device offline since a moment ago.
        app.getSharedPreferences("atlas_connectivity", Context.MODE_PRIVATE).edit()
            .putLong("went_offline_at", System.currentTimeMillis() - 1_000).commit()
        val vm = salesModel()
        app.terminalConfigStore.setOfflineMode(true)
        runBlocking { app.hydrationService.hydrateForced("test") }
        vm.addToCart(vm.filteredProducts.value.first())
        val total = vm.calculateFiscalTotal()

        vm.createInvoice(listOf(InvoiceRequest.PaymentItem(PaymentMethod.CASH.apiValue, total)))

        val receipt = throughDeposit(vm) { vm.invoiceSuccess.value }
        assertEquals(Receipt.Status.PENDING_FISCALIZATION, receipt.status)
        val schema = app.sessionManager.getSchemaName()!!
        val queued = runBlocking { app.offlineDatabase.syncOutboxDao().getAllForExport(schema) }
        // The database outlives the test; what this sale queued is not left for the next one.
        runBlocking(Dispatchers.IO) { app.offlineDatabase.clearAllTables() }
        assertTrue(queued.any { it.entityType == "invoice" })
    }

    /** A cash sale of the first article (or of the cart as it is), through the day's deposit if asked. */
    private fun sell(vm: InvoiceViewModel, addFirst: Boolean = true): Receipt {
        if (addFirst) vm.addToCart(vm.filteredProducts.value.first())
        vm.createInvoice(listOf(InvoiceRequest.PaymentItem(PaymentMethod.CASH.apiValue, vm.calculateFiscalTotal())))
        return throughDeposit(vm) { vm.invoiceSuccess.value }
    }

    @Test
    fun theChosenBuyerGoesOnTheInvoice() {
        val vm = salesModel()
        vm.showCustomerSelectionDialog()
        vm.loadCustomers("Mediteran")
        val buyer = await { vm.customers.value.firstOrNull { it.name == "Mediteran Trade d.o.o." } }

        vm.selectCustomer(buyer)

        assertFalse(vm.showCustomerSelectionDialog.value)
        val receipt = sell(vm)
        assertEquals("Mediteran Trade d.o.o.", receipt.customer?.name)
        assertEquals("02111111", receipt.customer?.identificationNumber)
    }

    @Test
    fun aScaleLabelRingsTheWeighedArticle() {
        val vm = salesModel()

        vm.scanBarcode("2800042016254")   // scale code 00042 (Sir na vagu), 1.625 kg

        val line = await { vm.cart.value.firstOrNull() }
        assertEquals("Sir na vagu", line.product.name)
        assertEquals(1.625, line.quantity, 0.0001)
        assertTrue(vm.barcodeScanFeedback.value!!.isSuccess)
    }

    /** The cashier's sales screen, on a screen as wide as a tablet's. */
    private fun salesScreen(): InvoiceComposeActivity {
        signIn()
        return Robolectric.buildActivity(InvoiceComposeActivity::class.java).setup().also { opened += it }.get()
            .also { assertTrue(Ui.waitFor("Espresso", 30_000)) }
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun aCodeSubmittedInTheSearchIsRungAsAScan() {
        salesScreen()

        Ui.type("2800042016254", "Pretraga")   // a scanner types the label and presses Enter
        Ui.submit()

        assertTrue(Ui.waitFor("Dodano: 1,625 kg × Sir na vagu"))
        assertTrue(Ui.has("19,50"))
        // An unknown code is told, and the search is left empty for the next scan.
        Ui.type("999", "Pretraga")
        Ui.submit()
        assertTrue(Ui.waitFor("Proizvod nije pronađen: 999"))
        assertTrue(Ui.has("Pretraga artikala"))
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun theTabletSettingChoosesTheLayout() {
        signIn()
        opened += Robolectric.buildActivity(InvoiceComposeActivity::class.java).setup()
        assertTrue(Ui.waitFor("Nazad") && !Ui.has("Povratak u meni"))   // "Tablet" off: the phone layout
        opened.removeAt(0).pause().stop().destroy()

        app.settingsManager.setTabletLayout(true)
        opened += Robolectric.buildActivity(InvoiceComposeActivity::class.java).setup()

        assertTrue(Ui.waitFor("Povratak u meni"))
        assertTrue(Ui.has("KARTICA"))
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun theListViewShowsOneRowPerArticle() {
        app.settingsManager.setProductsViewMode(SettingsManager.ProductsViewMode.LIST)
        salesScreen()

        val espresso = Ui.find("Espresso")!!.node.boundsInRoot
        val kapucino = Ui.find("Kapućino")!!.node.boundsInRoot
        assertTrue(espresso.width > 700f)
        assertEquals(espresso.left, kapucino.left)
        assertTrue(kapucino.top > espresso.top)
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun theTabletFooterSwitchesThePriceList() {
        app.settingsManager.setTabletLayout(true)
        salesScreen()

        Ui.click("Osnovni cjenovnik")
        Ui.click("Happy hour")

        assertTrue(Ui.waitFor("2,50"))   // Sok od narandže at the happy-hour price
    }

    @Test
    fun aWholeCartDiscountLowersTheInvoicedTotal() {
        val vm = salesModel()
        vm.addToCart(vm.filteredProducts.value.first())
        vm.addToCart(vm.filteredProducts.value[1])
        val full = vm.calculateFiscalTotal()

        vm.applyGlobalDiscount(BigDecimal("10"))

        val receipt = sell(vm, addFirst = false)
        assertEquals(0, (full * BigDecimal("0.9")).setScale(2, RoundingMode.HALF_UP).compareTo(receipt.totalPriceWithVat))
    }

    @Test
    fun theCartIsKeptAcrossARestart() {
        val vm = salesModel()
        val (a, b) = vm.filteredProducts.value
        vm.addToCart(a)
        vm.addToCart(b)
        vm.updateCartItemQuantity(vm.cart.value.last(), 2.0)

        val again = InvoiceViewModelFactory(app).create(InvoiceViewModel::class.java)

        val restored = await { again.cart.value.takeIf { it.size == 2 } }
        assertEquals(listOf(a.id, b.id), restored.map { it.product.id })
        assertEquals(listOf(1.0, 2.0), restored.map { it.quantity })
        assertNotNull(again.restoredCartAt.value)
    }

    @Test
    fun theDaysCashDepositIsRegistered() {
        val vm = salesModel()

        vm.registerCashDeposit(BigDecimal("73.40"))

        await { vm.showCashDepositDialog.value.takeIf { !it } }
        val check = await {
            app.apiClient.cashDepositService.checkInitialDepositToday(1).execute().body()!!.data
                .takeIf { it.deposit?.amount?.compareTo(73.40) == 0 }
        }
        assertTrue(check.registered)
    }

    @Test
    fun aCertificateNearItsEndIsAnnouncedOnTheSalesScreen() {
        signIn()
        app.terminalConfigStore.setOfflineMode(true)
        val served = app.apiClient.syncService.getOfflineData().execute().body()!!.data
        val validUntil = LocalDate.now().plusDays(10).toString()
        app.offlineDataStore.saveHydrationData(served.copy(certificate = served.certificate!!.copy(validUntil = validUntil)))

        opened += Robolectric.buildActivity(InvoiceComposeActivity::class.java).setup()

        assertTrue(Ui.waitFor("Sertifikat ističe za 10 dana"))
    }

    /** Job: a deposit the backend refuses for the device clock brings the clock card over the sales screen; it opens the
     *  date settings and stays until „Razumijem“. A deposit refused for another reason brings no card. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    fun aDepositRefusedForTheClockShowsTheClockCardUntilRazumijem() {
        val vm = salesModel()
        vm.registerCashDeposit(BigDecimal("-1"))
        await { vm.uiState.value as? InvoiceUiState.Error }
        assertEquals(null, ClockSkewNotifier.state.value)
        vm.clearError()

        OkHttpClient().newCall(Request.Builder().url(api.removeSuffix("api/") + "stub/deposits/refuse-next-for-clock")
            .post("".toRequestBody()).build()).execute().close()
        vm.registerCashDeposit(BigDecimal("50.00"))
        await { vm.uiState.value as? InvoiceUiState.Error }
        opened += Robolectric.buildActivity(InvoiceComposeActivity::class.java).setup()

        assertTrue(Ui.waitFor("Vrijeme uređaja je u budućnosti"))
        Ui.click("Podesi datum i vrijeme")
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).nextStartedActivity?.action)
        Ui.click("Razumijem")
        awaitValue(idle = { Ui.idle() }) { true.takeIf { !Ui.has("Vrijeme uređaja je u budućnosti") } }
        assertEquals(null, ClockSkewNotifier.state.value)
    }

    /** Arms a one-shot behaviour of the stand-in's next sale. */
    private fun stub(path: String) {
        OkHttpClient().newCall(Request.Builder().url(api.removeSuffix("api/") + "stub/invoices/$path")
            .post("".toRequestBody()).build()).execute().close()
    }

    @Test
    fun aSaleWhoseAnswerIsLostIsFoundByItsKeyAndCompleted() {
        val vm = salesModel()
        vm.addToCart(vm.filteredProducts.value.first())
        val total = vm.calculateFiscalTotal()
        stub("lose-next-answer")

        vm.createInvoice(listOf(InvoiceRequest.PaymentItem(PaymentMethod.CASH.apiValue, total)))

        // The backend is asked for the sale by its key; it was issued, so it completes without the dialog.
        val receipt = throughDeposit(vm) { vm.invoiceSuccess.value }
        assertEquals(Receipt.Status.FISCALIZED, receipt.status)
        assertEquals(0, total.compareTo(receipt.totalPriceWithVat))
        assertEquals(null, vm.unknownOutcomePrompt.value)
    }

    @Test
    fun aSaleRefusedForThePdvStatusKeepsTheNextSalesOnline() {
        // The connectivity probe starts out counting the device offline; without the OFFLINE module that changes nothing.
        app.getSharedPreferences("atlas_connectivity", Context.MODE_PRIVATE).edit()
            .putLong("went_offline_at", System.currentTimeMillis() - 1_000).commit()
        val vm = salesModel()
        vm.addToCart(vm.filteredProducts.value.first())
        val total = listOf(InvoiceRequest.PaymentItem(PaymentMethod.CASH.apiValue, vm.calculateFiscalTotal()))
        stub("refuse-next-for-vat-status")

        vm.createInvoice(total)

        throughDeposit(vm) { vm.uiState.value as? InvoiceUiState.Error }
        vm.clearError()
        // With the OFFLINE module on, the next sale would be signed here and queued; the PDV flag sends it to the backend.
        app.terminalConfigStore.setOfflineMode(true)
        runBlocking { app.hydrationService.hydrateForced("test") }
        assertTrue(app.connectivityProbe.isOffline.value)
        vm.createInvoice(total)

        assertEquals(Receipt.Status.FISCALIZED, await { vm.invoiceSuccess.value }.status)
    }

    /** The cashier opens Prodaja on its tablet layout (or the phone one), the day's cash deposit made, and waits for the article
     *  [shows]; the screen's own view model is returned. */
    private fun openSales(tablet: Boolean = true, shows: String = "Espresso"): InvoiceViewModel {
        app.settingsManager.setTabletLayout(tablet)
        // Online as on a working network: Robolectric's network is not validated.
        NetworkStatusManager.updateNetworkStatus(NetworkStatus.AVAILABLE, "test")
        signIn()
        app.apiClient.cashDepositService.registerCashDeposit(CashDepositRequest("INITIAL", 50.0, 1)).execute()
        val screen = Robolectric.buildActivity(InvoiceComposeActivity::class.java).setup().also { opened += it }.get()
        assertTrue(Ui.waitFor(shows))
        return ViewModelProvider(screen)[InvoiceViewModel::class.java]
    }

    /** A cashier who chose the groups as large tiles gets the sales screen with its group tiles, open on the first group (Sokovi). */
    @Test
    @Config(qualifiers = TABLET)
    fun theGroupsShowAsLargeTiles() {
        app.settingsManager.setCategoryTabsStyle(true)
        app.settingsManager.setGroupsLargeCategoryTiles(true)
        openSales(shows = "Sok od narandže")

        assertTrue(Ui.has("Topli napici"))
    }

    /** A cashier who raised the grid's text size ("Veličina teksta u gridu") gets the tablet tiles' names larger. */
    @Test
    @Config(qualifiers = TABLET)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text measured as drawn
    fun theGridTextSizeEnlargesTheTileNames() {
        openSales()
        // The tile's first text, its name (the cart is empty, so no line shows it).
        fun nameHeight() = mutableListOf<TextLayoutResult>()
            .also { Ui.find("Espresso")!!.node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single().size.height
        val before = nameHeight()

        app.settingsManager.setTabletGridTextScale(2f)
        Ui.idle(500)

        assertTrue(nameHeight() > before * 1.5f)
    }

    /** A cashier scans and pays at once: the scan's message leaves GOTOVINA free to tap. */
    @Test
    @Config(qualifiers = TABLET)
    fun aScannedArticleIsPaidAtOnce() {
        val vm = openSales(tablet = false)
        Ui.type("3830000000028", "Pretraga")
        Ui.submit()
        assertTrue(Ui.waitFor("Kapućino dodato"))

        Ui.click("GOTOVINA")

        assertEquals(Receipt.Status.FISCALIZED, await { vm.invoiceSuccess.value }.status)
    }

    /** The tablet layout's total ("Za uplatu") for [amount]. */
    private fun total(amount: String) = CurrencyFormatter.format(BigDecimal(amount))

    @Test
    @Config(qualifiers = TABLET)
    fun aCartLineOpensItsDetailWhereTheQuantityAndTheRemovalChangeTheCart() {
        openSales()
        Ui.click("Espresso")
        Ui.click("Hljeb")
        assertTrue(Ui.waitFor(total("2.60")))

        Ui.click("Espresso (") // its cart line ("1 x Espresso (1,50 €)") opens
        Ui.click("Količina")
        Ui.idle(1_000) // the keypad slides in
        listOf("C", "3", "OK").forEach(Ui::click)
        assertTrue(Ui.waitFor(total("5.60")))
        Ui.click("Hljeb (")
        Ui.click("Ukloni sa računa")

        assertTrue(Ui.waitFor(total("4.50")) && !Ui.has(total("5.60")))
    }

    @Test
    @Config(qualifiers = TABLET)
    fun theBuyerPickerFindsNoOneForAStrangerAndPicksFromItsList() {
        val vm = openSales()
        // Terminal 1 has the OFFLINE module: the picker shows the hydrated cache's matches first.
        app.terminalConfigStore.setOfflineMode(true)
        vm.showCustomerSelectionDialog() // as the payment form's buyer field does
        assertTrue(Ui.waitFor("Petar Petrović"))

        Ui.type("zzzz", "Pretraži kupce")
        assertTrue(Ui.waitFor("Nema rezultata"))
        assertFalse(Ui.has("Petar Petrović"))
        Ui.type("Mediteran", "zzzz")
        assertTrue(Ui.waitFor("Mediteran Trade d.o.o."))
        Ui.click("Mediteran Trade d.o.o.")

        assertEquals("02111111", await { vm.selectedCustomer.value }.identificationNumber)
    }

    @Test
    @Config(qualifiers = TABLET)
    fun aSplitPaymentOfCashAndCardIsIssuedFromTheSplitDialog() {
        val vm = openSales()
        Ui.click("Espresso")
        Ui.click("NAČIN PLAĆANJA")
        Ui.click("Mješovito plaćanje")
        Ui.click("Nastavi")
        assertTrue(Ui.waitFor("Dodaj način plaćanja"))
        Ui.type("1", "Iznos")
        Ui.click("Dodaj način plaćanja")
        Ui.click("Ostatak") // the card leg takes the rest
        Ui.click("Potvrdi")
        Ui.click("Izdaj račun")

        val receipt = await { vm.invoiceSuccess.value }
        assertEquals(
            listOf("BANKNOTE" to BigDecimal("1.00"), "CARD" to BigDecimal("0.50")),
            receipt.paymentMethods.map { it.paymentType to it.amount?.setScale(2, RoundingMode.HALF_UP) },
        )
    }

    @Test
    @Config(qualifiers = TABLET, shadows = [ShadowPdfDocument::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
    fun aCashSalePrintsItsReceiptFromTheSaleDialog() {
        openSales()
        await { app.thermalPrinter.isAvailable().takeIf { it } }
        Ui.click("Espresso")
        Ui.click("GOTOVINA")

        assertTrue(Ui.waitFor("Štampano uspješno"))
        assertTrue(ShadowLog.getLogsForTag("MockPrinter").any { it.msg.startsWith("print") })
        val rows = runBlocking { app.offlineDatabase.printQueueDao().observeAll(app.sessionManager.getSchemaName()!!).first() }
        assertEquals(listOf("printed"), rows.map { it.status })
    }

    @Test
    @Config(qualifiers = TABLET, shadows = [ShadowPdfDocument::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
    fun aReceiptTheQueueGaveUpOnPrintsFromTheSaleDialogsRetryOnceThePrinterAnswers() {
        openSales()
        await { app.thermalPrinter.isAvailable().takeIf { it } }
        app.thermalPrinter.setPrinterImplementation(AppTour.Jammed)
        Ui.click("Espresso")
        Ui.click("GOTOVINA")
        val rows = { runBlocking { app.offlineDatabase.printQueueDao().observeAll(app.sessionManager.getSchemaName()!!).first() }.map { it.status } }
        // The queue's drains try the jammed printer until it gives the receipt up; after the last one the dialog offers its retry.
        val queue = app.printQueueService
        await {
            if (rows() != listOf("failed")) queue.triggerDrain()
            Ui.idle(200)
            Ui.has("Pokušaj ponovo").takeIf { it && rows() == listOf("failed") && !queue.drainState.value.active }
        }

        app.thermalPrinter.setPrinterImplementation(app.hardwareManager.printer!!)
        Ui.click("Pokušaj ponovo")

        assertTrue(Ui.waitFor("Račun je odštampan"))
        assertEquals(1, ShadowLog.getLogsForTag("MockPrinter").count { it.msg.startsWith("printBitmap") })
        assertEquals(listOf("printed"), rows())
    }

    @Test
    @Config(shadows = [ShadowPdfDocument::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
    fun receiptsLeftPendingByAFailedPrintArePrintedOnTheNextDrain() {
        val receipt = sell(salesModel())
        val schema = app.sessionManager.getSchemaName()!!
        val queue = app.printQueueService
        val dao = app.offlineDatabase.printQueueDao()
        await { app.thermalPrinter.isAvailable().takeIf { it } }
        val (released, retried) = runBlocking {
            // The sale dialog's print failed: its claim went back to the queue.
            val released = queue.enqueue(receipt, schema, claimImmediately = true)
            queue.releaseToPending(released, "Štampač nije odštampao račun")
            // A drain's attempt failed: the row stays pending with one attempt spent.
            val retried = queue.enqueue(receipt, schema, claimImmediately = true)
            dao.markAttemptFailed(retried, "pending", "Print exception")
            released to retried
        }

        await {
            queue.triggerDrain()
            runBlocking { listOf(dao.getById(released)!!.status, dao.getById(retried)!!.status) }
                .takeIf { statuses -> statuses.all { it == "printed" } }
        }
    }
}
