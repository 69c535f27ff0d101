package me.jalvavia.ui.contacts

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.ContactRequest
import me.jalvavia.data.model.IdentificationType
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.model.invoice.InvoiceRequest
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.tour.awaitValue
import me.jalvavia.tour.signInAs
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.ui.invoices.InvoicesComposeActivity
import me.jalvavia.ui.sales.compose.InvoiceComposeActivity
import me.jalvavia.util.network.NetworkStatus
import me.jalvavia.util.network.NetworkStatusManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

/** The partner jobs, run through the contacts screens and their view models against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class ContactsJobsTest {

    companion object {
        @BeforeClass @JvmStatic
        fun backend() {
            StubBackend.start()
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

    /** A partner stored on the stand-in. */
    private fun partner(name: String, number: String): Contact =
        service.createContact(ContactRequest(name, number, "PIB", city = "Bar")).execute().body()!!.data

    @get:Rule
    val opened = OpenedScreens()

    private fun openPartners() = Robolectric.buildActivity(ContactsComposeActivity::class.java).setup().also { opened += it }.get()

    @Test
    fun partnersAreListedAndFoundBySearch() {
        signIn()
        openPartners()
        assertTrue(Ui.waitFor("Mediteran Trade d.o.o."))

        Ui.type("Kafa")

        await { Ui.has("Kafa Import d.o.o.").takeIf { it && !Ui.has("Mediteran Trade d.o.o.") } }
    }

    @Test
    fun aPullToRefreshKeepsTheListedPartnersUnderItsIndicator() {
        signIn()
        val list = ContactListViewModel()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { opened += it }.get()
            .setContent { SavedLookTheme { ContactListScreen(list, {}, {}, {}) } }
        assertTrue(Ui.waitFor("Mediteran Trade d.o.o."))
        await { list.uiState.value.takeIf { !it.isLoading } }
        // Every state the list goes through from here, as it is set.
        val seen = mutableListOf<ContactListUiState>()
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { list.uiState.drop(1).collect { seen += it } }

        Ui.pullDown(Ui.find("Mediteran Trade d.o.o.")!!)
        await { seen.takeIf { s -> s.any { it.isLoading } && !s.last().isLoading } }
        watch.cancel()
        assertTrue(seen.any { it.isRefreshing })
        assertTrue(seen.all { it.contacts.isNotEmpty() })
    }

    @Test
    fun aNewPartnerIsCheckedPrefilledFromTheRegistryAndSaved() {
        signIn()
        openPartners()
        assertTrue(Ui.waitFor("Mediteran Trade d.o.o."))
        Ui.click("Novi partner")

        Ui.type("02333333", "Identifikacioni broj")
        assertTrue(Ui.waitFor("Podaci popunjeni iz CRPS registra"))
        Ui.click("Sačuvaj partnera")

        assertTrue(Ui.waitFor("JADRAN KOMERC D.O.O."))
        val saved = service.getContacts(search = "02333333").execute().body()!!.data.data!!.single()
        assertEquals("Kotor", saved.city)
    }

    @Test
    fun aFormWithoutANameIsRefusedWithTheNameFieldMarked() {
        signIn()
        openPartners()
        assertTrue(Ui.waitFor("Mediteran Trade d.o.o."))
        Ui.click("Novi partner")

        Ui.type("02555555", "Identifikacioni broj")
        Ui.click("Sačuvaj partnera")

        await { Ui.nodes().firstOrNull { "Ime/Naziv je obavezno polje." in Ui.texts(it.node) && it.node.config.getOrNull(SemanticsProperties.Error) != null } }
        assertTrue(Ui.has("Sačuvaj partnera"))
        assertEquals(emptyList<Contact>(), service.getContacts(search = "02555555").execute().body()!!.data.data.orEmpty())
    }

    @Test
    fun aTakenNumberIsRefusedWithTheCodesMessage() {
        signIn()
        val vm = ContactFormViewModel()
        vm.updateField(ContactField.NAME, "Drugi Mediteran")
        vm.updateField(ContactField.ID_NUMBER, "02111111")

        assertEquals("Identifikacioni broj je zauzet", await { vm.uiState.value.idNumberError })
        vm.save()

        assertEquals("Identifikacioni broj je zauzet", vm.uiState.value.error)
        assertFalse(vm.uiState.value.isSaving)
    }

    @Test
    fun anEditSendsOnlyTheChangedField() {
        signIn()
        val id = partner("Izmjena d.o.o.", "02666666").id
        val vm = ContactFormViewModel(id)
        await { vm.uiState.value.original }

        vm.updateField(ContactField.CITY, "Tivat")
        vm.save()

        await { vm.uiState.value.takeIf { it.saveSuccess } }
        val stored = service.getContact(id).execute().body()!!.data
        assertEquals("Tivat", stored.city)
        assertEquals("02666666", stored.identificationNumber)
    }

    @Test
    fun thePartnerPageShowsItsInvoicesAndOpensThem() {
        signIn()
        app.apiClient.cashDepositService.registerCashDeposit(CashDepositRequest("INITIAL", 50.0, 1)).execute()
        val receipt = InvoiceRequest().apply {
            posTerminalId = 1
            businessUnitId = 1
            contactId = 2
            lineItems = listOf(InvoiceRequest.LineItem(productId = 5, name = "Sendvič", quantity = BigDecimal.ONE,
                unitPriceWithVat = BigDecimal("4.50"), vatGroupId = 2, measureUnitId = 1))
            paymentItems = listOf(InvoiceRequest.PaymentItem("ACCOUNT", BigDecimal("4.50")))
        }
        val id = service.createInvoice(receipt).execute().body()!!.data.invoiceId!!
        val number = service.getInvoiceById(id).execute().body()!!.data.getShortInvoiceNumber()
        val screen = openPartners()
        assertTrue(Ui.waitFor("Petar Petrović"))
        Ui.click("Petar Petrović")

        assertTrue(Ui.waitFor(number))
        assertTrue(Ui.waitFor("4,50"))
        Ui.click(number)
        val shown = shadowOf(screen).nextStartedActivity
        assertEquals(InvoicesComposeActivity::class.java.name, shown.component?.className)
        assertEquals(id, shown.getIntExtra("invoice_id", -1))

        assertTrue(Ui.waitFor("Svi računi ›"))
        Ui.click("Svi računi ›")

        val next = shadowOf(screen).nextStartedActivity
        assertEquals(InvoicesComposeActivity::class.java.name, next.component?.className)
        assertEquals(2, next.getIntExtra("contact_id", -1))
        Ui.click("Prodaja")
        val sale = shadowOf(screen).nextStartedActivity
        assertEquals(InvoiceComposeActivity::class.java.name, sale.component?.className)
        @Suppress("DEPRECATION")
        assertEquals(2, (sale.getSerializableExtra("buyer_contact") as Contact).id)
    }

    @Test
    fun thePartnerPageShowsItsFacts() {
        signIn()
        partner("Činjenice d.o.o.", "02888888").let { service.updateContact(it.id, mapOf("bankAccount" to "510-1234567-89", "notes" to "Plaća do 15.")).execute() }
        openPartners()
        assertTrue(Ui.waitFor("Činjenice d.o.o."))
        Ui.click("Činjenice d.o.o.")

        assertTrue(Ui.waitFor("510-1234567-89"))
        assertTrue(Ui.has("Žiro račun") && Ui.has("Plaća do 15."))
    }

    @Test
    fun aPartnerIsDeletedFromItsPage() {
        signIn()
        val doomed = partner("Brisanje d.o.o.", "02777777")
        openPartners()
        assertTrue(Ui.waitFor("Brisanje d.o.o."))
        Ui.click("Brisanje d.o.o.")
        assertTrue(Ui.waitFor("Više"))

        Ui.click("Više")
        assertTrue(Ui.waitFor("Obriši partnera"))
        Ui.click("Obriši partnera")
        assertTrue(Ui.waitFor("Da li ste sigurni da želite obrisati partnera „Brisanje d.o.o.“?"))
        Ui.click("Obriši")

        await { Ui.has("Mediteran Trade d.o.o.").takeIf { it && !Ui.has("Brisanje d.o.o.") } }
        assertEquals(404, service.getContact(doomed.id).execute().code())
    }

    /** The facts line prefers the tax card, else the typed identification, and drops blank parts. */
    @Test
    fun theFactsLineOfAPartnerRow() {
        val base = Contact(id = 1, name = "X", identificationNumber = "02111111", identificationType = IdentificationType.PIB, city = "Budva")
        assertEquals("PIB 02111111 · Budva", base.facts())
        assertEquals("Kartica 7 · Budva", base.copy(taxCardNumber = " 7 ").facts())
        assertEquals("02111111", base.copy(identificationType = null, city = " ").facts())
        assertEquals("", Contact(id = 2, name = "Y").facts())
    }

    /** A failed search drops rows of another query and stops paging; under the same query they stay. */
    @Test
    fun aFailedLoadKeepsOnlyTheRowsOfItsOwnQuery() {
        val shown = ContactListUiState(isLoading = true, contacts = listOf(Contact(1, "A")), rowsQuery = "a", total = 1, currentPage = 2)

        val other = afterFailedLoad(shown, "b", "Greška", true)
        assertEquals(emptyList<Contact>(), other.contacts)
        assertEquals("b", other.rowsQuery)
        assertFalse(other.hasMorePages)
        assertEquals("Greška", other.error)

        val same = afterFailedLoad(shown, "a", "Greška", false)
        assertEquals(shown.contacts, same.contacts)
        assertFalse(same.isLoading)
    }

    /** A buyer-edit save refused by the server keeps the form open or the edit on the sale only. */
    @Test
    fun aRefusedPartnerSaveIsClassifiedByItsStatus() {
        val duplicate = classifyPartnerSaveFailure(409, null, null) as PartnerSaveFailure.KeepOpen
        assertEquals("Partner sa ovim identifikacionim brojem već postoji", duplicate.idNumberError)
        assertNull(duplicate.error)
        val badForm = classifyPartnerSaveFailure(400, "OTHER", null) as PartnerSaveFailure.KeepOpen
        assertNull(badForm.idNumberError)
        assertEquals(PartnerNotUpdatedReason.NO_CONNECTION, (classifyPartnerSaveFailure(null, null, null) as PartnerSaveFailure.InvoiceOnly).reason)
        assertEquals(PartnerNotUpdatedReason.NO_PERMISSION, (classifyPartnerSaveFailure(403, null, null) as PartnerSaveFailure.InvoiceOnly).reason)
    }
}
