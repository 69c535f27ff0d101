package me.jalvavia.ui.settings

import android.graphics.Color
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.MainScope
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.company.AddressRequest
import me.jalvavia.data.model.company.UpdateBusinessUnitRequest
import me.jalvavia.data.model.company.UpdateCompanyRequest
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.tour.signInAs
import me.jalvavia.ui.auth.compose.LoginComposeActivity
import me.jalvavia.ui.sales.compose.InvoiceComposeActivity
import me.jalvavia.ui.sales.compose.InvoiceViewModel
import me.jalvavia.ui.sales.compose.InvoiceViewModelFactory
import me.jalvavia.ui.sales.compose.SalesLook
import me.jalvavia.ui.settings.salesscreen.LookField
import me.jalvavia.ui.settings.salesscreen.toDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The Podešavanja jobs, run through SettingsComposeActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class SettingsTest {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            StubBackend.start()
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication

    @get:Rule
    val opened = OpenedScreens()

    /** Signs the admin in to the stand-in's company on terminal 1, as the sign-in screens do. */
    @Before
    fun signIn() {
        signInAs(app, "admin@stub.test", "admin123", timeoutMs = 20_000)
    }

    private fun <T> await(read: () -> T?): T = awaitValue(timeoutMs = 20_000, idle = { Ui.idle() }, read = read)

    private fun open() = Robolectric.buildActivity(SettingsComposeActivity::class.java).setup().also { opened += it }.get().also { Ui.idle() }

    private fun SettingsComposeActivity.back() = onBackPressedDispatcher.onBackPressed().also { Ui.idle() }

    private fun shows(text: String) = assertTrue("\"$text\" not shown: ${Ui.allTexts()}", Ui.waitFor(text))

    /** Job: every page opens from the one above it, and Back returns to it. */
    @Test
    fun eachPageOpens() {
        val settings = open()
        fun page(row: String, text: String, inside: () -> Unit = {}) {
            Ui.click(row)
            shows(text)
            inside()
            settings.back()
        }
        page("Izgled", "Svijetla") {
            page("Boje tamne teme", "Prigušeni tekst")
            page("Boje dugmadi", "Uspjeh — tekst")
        }
        page("Prodaja", "Dodaj kao zasebne stavke") { page("Izgled ekrana prodaje", "Način prodaje") }
        page("Štampa", "Tip štampača") {
            page("Račun", "Veličina fonta")
            page("Izvještaji", "PDF pregled izvještaja")
        }
        page("Sistem", "ID uređaja") { page("Podaci o firmi", "Stub Trgovina d.o.o.") }
        shows("Odjavi se")
    }

    /** Job: a theme picked in Izgled is kept for the next start and shown by the page that reads it. */
    @Test
    fun appearanceSettingIsKeptAfterRestart() {
        val settings = open()
        Ui.click("Izgled")
        Ui.click("Tamna")
        settings.finish()

        assertEquals(SettingsManager.Theme.DARK, SettingsManager(app).getTheme())
        open()
        Ui.click("Izgled")
        shows("Uvijek tamna, u boji gotove teme izabrane ispod.")
    }

    /** Job: the look picked in Izgled (Tamna, the largest text) is the one the sales screen opened afterwards is drawn with. */
    @Test
    fun appearanceReachesTheSalesScreen() {
        fun sales(): Pair<Int, Float> {
            val screen = Robolectric.buildActivity(InvoiceComposeActivity::class.java).setup().also { opened += it }.get()
            shows("Pretraga artikala")
            val title = mutableListOf<TextLayoutResult>().also { Ui.find("Prodaja")!!.node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }
            return screen.window.statusBarColor to title.single().layoutInput.style.fontSize.value
        }
        val (_, title) = sales()
        val settings = open()
        Ui.click("Izgled")
        Ui.click("Tamna")
        Ui.nodes().first { SemanticsActions.SetProgress in it.node.config }.node.config[SemanticsActions.SetProgress].action!!(1.5f)
        settings.finish()

        val (bar, largerTitle) = sales()
        assertTrue(Color.luminance(bar) < 0.5f)
        assertEquals(title * 1.5f, largerTitle, 0.01f)
    }

    /** Job: "add as separate lines" is kept for the next start, and the sales screen then adds a second line. */
    @Test
    fun salesSettingIsKeptAndReadBySales() {
        open()
        Ui.click("Prodaja")
        Ui.click("Dodaj kao zasebne stavke")

        assertTrue(SettingsManager(app).getAddAsSeparateLineItems())
        val sales = InvoiceViewModelFactory(app).create(InvoiceViewModel::class.java)
        val coffee = Product(id = 1, name = "Kafa", type = "PRODUCT", price = "1.50", vatGroupId = 1, measureUnitId = 1)
        sales.addToCart(coffee)
        sales.addToCart(coffee)
        assertEquals(2, sales.cart.value.size)
    }

    /** Job: a sales mode picked in the editor shows in its live preview before saving, and is kept for the sales screen. */
    @Test
    fun salesScreenLookIsPreviewedAndSaved() {
        open()
        Ui.click("Prodaja")
        Ui.click("Izgled ekrana prodaje")
        Ui.click("Po grupama")
        shows("Nesačuvane izmjene: 1")
        fun preview(): List<String> = Ui.click("Preko cijelog ekrana").let { Ui.waitFor("Espresso"); Ui.allTexts() }.also { Ui.click("Zatvori") }
        val after = preview()
        Ui.click("Prije")
        val before = preview()
        // In groups mode the preview opens the first group (Topli napici); the list mode shows every article.
        assertTrue(after.toString(), "Espresso" in after && "Sok od narandže" !in after)
        assertTrue(before.toString(), "Sok od narandže" in before)
        assertTrue(!SettingsManager(app).getCategoryTabsStyle())
        Ui.click("Sačuvaj")

        assertTrue(SettingsManager(app).getCategoryTabsStyle())
    }

    /** On a wide screen the row over the editor's sections jumps to the section tapped. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun wideEditorJumpsToASection() {
        open()
        Ui.click("Prodaja")
        Ui.click("Izgled ekrana prodaje")
        assertEquals(0f, scrolled().max())

        Ui.tap(Ui.nodes().first { "Boje" in Ui.texts(it.node) })
        Ui.idle(1000)

        assertTrue(scrolled().max() > 0f)
    }

    /** On a phone the receipt's sketch shows only its top; it scrolls to the part just changed, here the QR code. */
    @Test
    fun receiptSketchScrollsToThePartJustChanged() {
        open()
        Ui.click("Štampa")
        Ui.click("Račun")
        assertEquals(0f, scrolled().first())

        Ui.tap(Ui.nodes().filter { "Manje" in Ui.texts(it.node) }[2])
        repeat(10) { Ui.idle(100) }   // a frame each time the clock moves: the mark, then the scroll's frames

        assertTrue(scrolled().first() > 0f)
    }

    /** How far each vertically scrolling part of the screen is scrolled, in screen order. */
    private fun scrolled() = Ui.nodes().mapNotNull { it.node.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.value?.invoke() }

    /** Rule the editor rests on: a change undone is no change, and a field changed elsewhere meanwhile is a conflict to settle. */
    @Test
    fun lookDraftTracksChangesAndConflicts() {
        val live = SalesLook()
        val draft = live.toDraft().edit(live) { it.copy(gridColumns = 4) }
        assertEquals(listOf(LookField.GRID_COLUMNS), draft.changes(live))
        assertEquals(emptyList<LookField>(), draft.edit(live) { it.copy(gridColumns = 3) }.changes(live))

        val elsewhere = live.copy(gridColumns = 5, uppercaseNames = true)
        assertEquals(listOf(LookField.GRID_COLUMNS), draft.conflicts(elsewhere))
        assertEquals(4, draft.keepMine(elsewhere).effective(elsewhere).gridColumns)
        assertEquals(5, draft.takeTheirs(elsewhere).effective(elsewhere).gridColumns)
        assertTrue(draft.effective(elsewhere).uppercaseNames)
    }

    /** Job: Odjavi se in Podešavanja asks first, then ends the app session and opens Prijava. */
    @Test
    fun logoutFromSettings() {
        open()
        Ui.click("Odjavi se")
        shows("Odjaviti se?")
        Ui.click("Odjavi se")

        assertTrue(!app.sessionManager.isLoggedIn())
        assertEquals(LoginComposeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    /** Job: the company's and its business unit's names are edited in Podaci o firmi and the stand-in backend holds them. */
    @Test
    fun companyAndBusinessUnitAreSavedOnTheBackend() {
        val companies = app.apiClient.companyService
        open()
        Ui.click("Sistem")
        Ui.click("Podaci o firmi")
        shows("Stub Trgovina d.o.o.")
        try {
            Ui.type("Stub Trgovina Novo d.o.o.", "Stub Trgovina d.o.o.")
            Ui.type("Prodavnica Novi Centar", "Prodavnica Centar")
            Ui.click("Sačuvaj")
            await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Podaci o firmi su sačuvani" } }

            assertEquals("Stub Trgovina Novo d.o.o.", companies.getMyCompany().execute().body()!!.data.company.name)
            assertEquals("Prodavnica Novi Centar", companies.getBusinessUnits().execute().body()!!.data.data!!.first { it.id == 1 }.name)
        } finally {
            companies.updateCompany(1, UpdateCompanyRequest("Stub Trgovina d.o.o.", null)).execute()
            companies.updateBusinessUnit(1, UpdateBusinessUnitRequest("Prodavnica Centar", null)).execute()
        }
    }

    /** Rule: a postal code that is not five digits stops the save at the field, and nothing reaches the backend. */
    @Test
    fun badPostalCodeIsNotSaved() {
        open()
        Ui.click("Sistem")
        Ui.click("Podaci o firmi")
        shows("Prodavnica Centar")
        Ui.type("810", "81000")
        Ui.click("Sačuvaj")

        shows("Poštanski broj ima 5 cifara")
        val unit = app.apiClient.companyService.getBusinessUnits().execute().body()!!.data.data!!.first { it.id == 1 }
        assertEquals("81000", unit.address?.zipCode)
    }

    /** Rule: a bad postal code typed while the company part of a save is in flight is not sent with the business unit. */
    @Test
    fun postalCodeTypedDuringTheSaveIsNotSent() {
        val companies = app.apiClient.companyService
        val form = CompanySettingsViewModel()
        await { form.uiState.value.savedBu }
        try {
            form.updateCompanyName("Stub Trgovina Novo d.o.o.")
            form.updateBuName("Prodavnica Novi Centar")
            form.saveAll()
            form.updateBuZipCode("810")
            await { form.uiState.value.saveSuccess.takeIf { it } }

            val unit = companies.getBusinessUnits().execute().body()!!.data.data!!.first { it.id == 1 }
            assertEquals("Prodavnica Novi Centar" to "81000", unit.name to unit.address?.zipCode)
        } finally {
            companies.updateCompany(1, UpdateCompanyRequest("Stub Trgovina d.o.o.", null)).execute()
            companies.updateBusinessUnit(1, UpdateBusinessUnitRequest("Prodavnica Centar", AddressRequest(null, null, "81000"))).execute()
        }
    }

    /** Job: the text test of Test štampača prints on this host's printer (the MockPrinter) and says nothing reached paper. */
    @Test
    fun printerTestPrints() {
        ShadowLog.clear()
        val running = mutableStateOf(false)
        val status = mutableStateOf<Pair<Boolean?, String>?>(null)
        val mock = printerCaps(app.hardwareManager.printer).state == PrinterState.NO_PRINTER
        PrinterTestTextAction(app, MainScope(), mock, running, mutableStateOf(null), status, mutableFloatStateOf(0f))()
        await { status.value?.takeIf { !running.value } }

        assertEquals(null to PrinterTestCopy.NOTHING_PRINTED, status.value)
        assertTrue(ShadowLog.getLogsForTag("MockPrinter").any { it.msg.startsWith("printText:") })
    }
}
