package me.jalvavia.ui.main.compose

import android.app.Activity
import android.os.Looper
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.ui.articles.ArticlesComposeActivity
import me.jalvavia.ui.auth.compose.AuthState
import me.jalvavia.ui.auth.compose.AuthViewModel
import me.jalvavia.ui.auth.compose.LoginComposeActivity
import me.jalvavia.ui.contacts.ContactsComposeActivity
import me.jalvavia.ui.invoices.InvoicesComposeActivity
import me.jalvavia.ui.lezaljke.LezaljkeComposeActivity
import me.jalvavia.ui.reports.ReportsComposeActivity
import me.jalvavia.ui.sales.compose.InvoiceComposeActivity
import me.jalvavia.ui.settings.SettingsComposeActivity
import me.jalvavia.ui.tables.compose.TablesComposeActivity
import me.jalvavia.util.storage.StorageMonitor
import me.jalvavia.util.terminal.TerminalState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowStatFs

/** Početna through MainComposeActivity against the stand-in backend: the blockers, the tiles, remote view, logout. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class HomeScreenTest {
    companion object {
        private lateinit var stub: String

        @BeforeClass @JvmStatic
        fun backend() {
            stub = StubBackend.start().removeSuffix("api/") + "stub/"
        }
    }

    private val app = RuntimeEnvironment.getApplication() as JalvaViaApplication
    private val deviceId get() = app.secureKeyStore.getDeviceId()

    @get:Rule
    val opened = OpenedScreens()

    @After
    fun tearDown() {
        app.terminalManager.stop()
    }

    private fun console(method: String, path: String, json: String = "{}"): String =
        OkHttpClient().newCall(
            Request.Builder().url(stub + path)
                .method(method, if (method == "GET") null else json.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { if (it.isSuccessful) it.body!!.string() else "" }

    /** The broker got the terminal's „online“, sent after its subscriptions. */
    private fun online(): Boolean = JsonParser.parseString(console("GET", "devices")).asJsonObject["data"].asJsonArray
        .map { it.asJsonObject }.first { it["deviceId"].asString == deviceId }["mqttStatus"]?.toString()?.contains("online") == true

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            Ui.idle(50)
            Thread.sleep(30)
        }
        assertTrue("$what: not reached; on screen ${Ui.allTexts()}", condition())
    }

    /** Signs in through the sign-in model; the cashier with her PIN, the administrator without one. */
    private fun signIn(email: String, password: String, pin: String? = null) {
        val vm = AuthViewModel(app)
        vm.login(email, password)
        waitFor("company or terminal") { vm.authState.value is AuthState.CompanyPicker || vm.authState.value is AuthState.TerminalPicker }
        if (vm.authState.value is AuthState.CompanyPicker) {
            waitFor("companies") { (vm.authState.value as AuthState.CompanyPicker).companies.isNotEmpty() }
            vm.selectCompany((vm.authState.value as AuthState.CompanyPicker).companies.first())
        }
        waitFor("terminals") { (vm.authState.value as? AuthState.TerminalPicker)?.terminals?.isNotEmpty() == true }
        vm.selectTerminalFromPicker((vm.authState.value as AuthState.TerminalPicker).terminals.first { it.id == 1 })
        if (pin != null) {
            waitFor("PIN") { vm.authState.value is AuthState.PinLogin }
            vm.loginWithPin(pin)
        }
        waitFor("sign-in") { vm.authState.value is AuthState.Success }
    }

    /** Početna once the back office approved this device. */
    private fun home(): Activity {
        waitFor("registration") { app.terminalManager.state.value == TerminalState.WaitingForApproval }
        console("POST", "devices/$deviceId/approve")
        app.terminalManager.pollPending()
        waitFor("approval") { app.terminalManager.state.value == TerminalState.Active }
        waitFor("modules") { app.terminalConfigStore.isTblModuleEnabled }
        val activity = Robolectric.buildActivity(MainComposeActivity::class.java).setup().also { opened += it }.get()
        waitFor("tiles") { Ui.has("Prodaja") }
        return activity
    }

    private fun startedFrom(activity: Activity): List<String?> {
        shadowOf(Looper.getMainLooper()).idle()
        return generateSequence { shadowOf(activity).nextStartedActivity }.mapNotNull { it.component?.className }.toList()
    }

    /** Job: a new device waits for the administrator on Početna; once approved, „Provjeri status“ opens the tiles. */
    @Test
    fun anUnapprovedDeviceWaitsOnPocetnaUntilApproved() {
        signIn("kasir@stub.test", "kasir123", pin = "5678")
        Robolectric.buildActivity(MainComposeActivity::class.java).setup().also { opened += it }
        waitFor("waiting screen") { Ui.has("Čeka se odobrenje") }
        assertTrue(Ui.has("ID uređaja"))

        console("POST", "devices/$deviceId/approve")
        Ui.click("Provjeri status")
        waitFor("tiles") { Ui.has("Prodaja") }
    }

    /** Job: the tiles follow the user's navigation settings; the cashier has no admin pages and no sunbeds. */
    @Test
    fun theCashierSeesOnlyTheAreasHerGroupAllows() {
        signIn("kasir@stub.test", "kasir123", pin = "5678")
        val activity = home()

        assertTrue(Ui.has("Stolovi"))
        for (hidden in listOf("Ležaljke", "Računi", "Izvještaji", "Artikli", "Partneri", "Podešavanja")) assertFalse(hidden, Ui.has(hidden))
        Ui.click("Stolovi")
        assertEquals(listOf(TablesComposeActivity::class.java.name), startedFrom(activity))
    }

    /** Job: each of the administrator's tiles opens its area. */
    @Test
    fun eachTileOpensItsArea() {
        signIn("admin@stub.test", "admin123")
        val activity = home()
        val areas = linkedMapOf(
            "Prodaja" to InvoiceComposeActivity::class.java, "Stolovi" to TablesComposeActivity::class.java,
            "Ležaljke" to LezaljkeComposeActivity::class.java, "Računi" to InvoicesComposeActivity::class.java,
            "Izvještaji" to ReportsComposeActivity::class.java, "Artikli" to ArticlesComposeActivity::class.java,
            "Partneri" to ContactsComposeActivity::class.java, "Podešavanja" to SettingsComposeActivity::class.java,
        )
        for ((tile, area) in areas) {
            Ui.click(tile)
            assertEquals(tile, listOf(area.name), startedFrom(activity))
        }
    }

    /** Job: remote view sends Početna's frames to the backend, and a remote tap opens a tile. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun remoteViewSendsFramesAndARemoteTapOpensATile() {
        signIn("kasir@stub.test", "kasir123", pin = "5678")
        val activity = home()
        waitFor("MQTT") { online() }

        console("POST", "devices/$deviceId/command", """{"type":"startRemoteView"}""")
        // The operator of the device turns the screen-capture consent down: frames come from the views.
        var consent: ShadowActivity.IntentForResult? = null
        waitFor("capture consent asked") {
            consent = consent ?: shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }
            consent != null
        }
        (activity as MainComposeActivity).activityResultRegistry.dispatchResult(consent!!.requestCode, Activity.RESULT_CANCELED, null)
        startedFrom(activity)       // the consent screen
        waitFor("a frame") { console("GET", "devices/$deviceId/frame").isNotEmpty() }

        val tile = Ui.find("Stolovi")!!.node.boundsInRoot.center
        val root = activity.window.decorView
        console("POST", "devices/$deviceId/command",
            """{"type":"remoteTap","payload":{"x":${tile.x / root.width},"y":${tile.y / root.height}}}""")
        var opened = emptyList<String?>()
        waitFor("the tile opened") { opened = opened + startedFrom(activity); opened.isNotEmpty() }
        assertEquals(listOf(TablesComposeActivity::class.java.name), opened)
        console("POST", "devices/$deviceId/command", """{"type":"stopRemoteView"}""")
    }

    /** Job: the support line of the account sheet opens the support sheet with the backend's support contact. */
    @Test
    fun theSupportSheetOpensFromTheAccountSheet() {
        signIn("kasir@stub.test", "kasir123", pin = "5678")
        home()

        Ui.click("Nalog")
        waitFor("support line") { Ui.has("Pita") }
        Ui.click("Pita")
        waitFor("support sheet") { Ui.has("Stub Podrška") }
    }

    /** Job: logout from the account sheet ends the session and opens Prijava. */
    @Test
    fun logoutFromTheAccountSheetEndsTheSession() {
        signIn("kasir@stub.test", "kasir123", pin = "5678")
        val activity = home()

        Ui.click("Nalog")
        waitFor("account sheet") { Ui.has("Kosta Kasir") }
        Ui.click("Odjavi se")
        if (Ui.has("Da li želite da se odjavite?")) Ui.click("Odjavi se")
        // The session ends first and Prijava is started after it, each when the logout's work gets to it.
        val started = mutableListOf<String?>()
        waitFor("Prijava") { started += startedFrom(activity); LoginComposeActivity::class.java.name in started }
        assertFalse(app.sessionManager.isLoggedIn())
    }

    /** Job: with the disk nearly full the free-space prompt covers Početna; „Zatvori“ puts it off, and a return to
     *  the screen on the same low disk does not bring it straight back. */
    @Test
    fun aNearlyFullDiskRaisesTheFreeSpacePromptOverPocetna() {
        ShadowStatFs.registerStats(app.filesDir, 8_000_000, 50_000, 50_000)      // about 200 MB free of 32 GB
        signIn("kasir@stub.test", "kasir123", pin = "5678")
        home()
        waitFor("free-space prompt") { Ui.has("Memorija uređaja je puna") && Ui.has("Oslobodi prostor") }

        Ui.click("Zatvori za ~5 min")
        waitFor("prompt put off") { !Ui.has("Memorija uređaja je puna") }
        val checks = StorageMonitor.checkTick.value
        opened.last().pause().resume()
        waitFor("the disk checked again") { StorageMonitor.checkTick.value > checks }
        Ui.idle(500)
        assertFalse(Ui.has("Memorija uređaja je puna"))
        assertTrue(Ui.has("Prodaja"))
    }

    /** Job: an optional update shows over the tiles, a mandatory one replaces them. */
    @Test
    fun anOptionalUpdateShowsOverTheTilesAndAMandatoryOneReplacesThem() {
        signIn("kasir@stub.test", "kasir123", pin = "5678")
        home()
        val manager = app.terminalManager
        manager.stop()          // only this test's heartbeats from here on
        val key = app.secureKeyStore.getApiKey()!!
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 500_000, 500_000)      // room for the APK, else it is held back
        fun offer(version: String, code: Int, mandatory: Boolean) {
            console("PUT", "latest-app", """{"version":"$version","versionCode":$code,"downloadUrl":"/stub/app.apk","isMandatory":$mandatory}""")
            runBlocking { manager.sendHeartbeat(key) }
        }
        try {
            offer("3.0.7", 147, mandatory = false)
            waitFor("optional update") { Ui.has("Dostupno ažuriranje") && Ui.has("Verzija 3.0.7") && Ui.has("Prodaja") }

            offer("3.0.8", 148, mandatory = true)
            waitFor("mandatory update") { Ui.has("Obavezno ažuriranje") && !Ui.has("Prodaja") }
        } finally {
            console("PUT", "latest-app", """{"version":"3.0.6","versionCode":146,"downloadUrl":"/stub/app.apk","isMandatory":false}""")
        }
    }
}
