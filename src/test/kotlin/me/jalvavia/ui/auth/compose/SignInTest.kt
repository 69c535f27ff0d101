package me.jalvavia.ui.auth.compose

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.database.entity.OfflineInvoice
import me.jalvavia.data.database.entity.SyncOutbox
import me.jalvavia.data.model.cashdeposit.CashDepositRequest
import me.jalvavia.data.remote.AuthInterceptor
import me.jalvavia.data.remote.TokenAuthenticator
import me.jalvavia.tour.OpenedScreens
import me.jalvavia.tour.StubBackend
import me.jalvavia.tour.Ui
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.ui.main.compose.MainComposeActivity
import me.jalvavia.ui.sales.compose.InvoiceComposeActivity
import me.jalvavia.util.terminal.TerminalState
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sign-in jobs, run through AuthViewModel against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * The way from the app to the stand-in [target]; while [cut] it drops every connection, as when the server is out of
     * reach. A new target takes the connections opened after it is set.
     */
    private class Link(backend: String) {
        @Volatile
        var target = URI(backend)
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val open = Collections.synchronizedList(mutableListOf<Socket>())
        val url = "http://127.0.0.1:${server.localPort}${target.path}"

        @Volatile
        var cut = false
            set(value) {
                field = value
                if (value) synchronized(open) { open.forEach { runCatching { it.close() } } }
            }

        init {
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    if (cut) { client.close(); continue }
                    val upstream = Socket(target.host, target.port)
                    open += client
                    open += upstream
                    thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) }; upstream.close() }
                    thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }; client.close() }
                }
            }
        }
    }

    companion object {
        private lateinit var backend: String
        private lateinit var link: Link

        // The app builds its client with the server setting when it starts, before a test does.
        @BeforeClass @JvmStatic
        fun backend() {
            backend = StubBackend.start()
            link = Link(backend)
            System.setProperty("jalvavia.api.url", link.url)
        }

        @AfterClass @JvmStatic
        fun restoreUrl() {
            System.setProperty("jalvavia.api.url", backend)
        }
    }

    @After
    fun reconnect() {
        link.target = URI(backend)
        link.cut = false
    }

    private val app get() = RuntimeEnvironment.getApplication() as JalvaViaApplication

    @get:Rule
    val opened = OpenedScreens()

    /** Waits, running the main looper, until [read] gives a value. */
    private fun <T> await(read: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        error("not reached")
    }

    private fun <T> await(vm: AuthViewModel, pick: (AuthState) -> T?): T =
        runCatching { await { pick(vm.authState.value) } }.getOrElse { error("not reached; state is ${vm.authState.value}") }

    private fun terminalPicker(vm: AuthViewModel) =
        await(vm) { (it as? AuthState.TerminalPicker)?.takeIf { p -> p.terminals.isNotEmpty() } }

    private fun signedIn(vm: AuthViewModel) = await(vm) { it as? AuthState.Success }

    private fun signInWithPin() {
        val vm = AuthViewModel(app)
        vm.login("kasir@stub.test", "kasir123")
        vm.selectTerminalFromPicker(terminalPicker(vm).terminals.first { it.id == 1 })
        await(vm) { it as? AuthState.PinLogin }
        vm.loginWithPin("5678")
        signedIn(vm)
    }

    /** A screen in the foreground, for the redirects of the 401 handling. */
    class Host : BaseComposeActivity()

    /** The screens [activity] has opened so far. */
    private fun startedFrom(activity: android.app.Activity): List<String?> {
        Ui.idle()   // the clock moves, so a screen's pending layout pass lets the posted start through
        return generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()
    }

    /** Job: e-mail and password sign a power user in to the pre-app session and offer the companies. */
    @Test
    fun emailAndPasswordOfferThePowerUserTheCompanies() {
        val vm = AuthViewModel(app)
        vm.login("admin@stub.test", "admin123")

        val picker = await(vm) { (it as? AuthState.CompanyPicker)?.takeIf { p -> !p.isLoading && p.companies.isNotEmpty() } }

        assertEquals(listOf("Stub Trgovina d.o.o."), picker.companies.map { it.name })
        assertTrue(app.sessionManager.isPreAppState())
    }

    /** A failed sign-in keeps the e-mail and is told by its cause: a wrong password, or a server out of reach. */
    @Test
    fun aFailedSignInIsToldByItsCause() {
        val vm = AuthViewModel(app)
        vm.login("admin@stub.test", "not-the-password")

        val rejected = await(vm) { (it as? AuthState.EmailPassword)?.takeIf { f -> f.error != null } }
        assertEquals("Pogrešan email ili lozinka.", rejected.error)
        assertEquals(LoginFailure.REJECTED, rejected.failure)
        assertEquals("admin@stub.test", rejected.email)

        link.cut = true
        vm.login("admin@stub.test", "admin123")

        val unanswered = await(vm) { (it as? AuthState.EmailPassword)?.takeIf { f -> f.failure == LoginFailure.NO_ANSWER } }
        assertEquals(LOGIN_NOT_REACHED, unanswered.error)
        assertEquals("admin@stub.test", unanswered.email)
    }

    /** Jobs: pick a company, then a terminal; a power user enters without a PIN and the terminal is remembered. */
    @Test
    fun companyThenTerminalSignThePowerUserIn() {
        val vm = AuthViewModel(app)
        vm.login("admin@stub.test", "admin123")
        val company = await(vm) { (it as? AuthState.CompanyPicker)?.companies?.firstOrNull() }

        vm.selectCompany(company)
        val picker = terminalPicker(vm)
        vm.selectTerminalFromPicker(picker.terminals.first { it.id == 2 })
        signedIn(vm)

        assertTrue(app.sessionManager.isLoggedIn())
        assertEquals(2, app.sessionManager.getTerminalId())
        val again = AuthViewModel(app)
        again.login("admin@stub.test", "admin123")
        again.selectCompany(await(again) { (it as? AuthState.CompanyPicker)?.companies?.firstOrNull() })
        assertEquals(2, terminalPicker(again).lastUsedTerminalId)
    }

    /** Job: PIN login online — a wrong PIN stays on the PIN screen with the code's message, the right one signs in. */
    @Test
    fun pinLoginOnline() {
        val vm = AuthViewModel(app)
        vm.login("kasir@stub.test", "kasir123")
        vm.selectTerminalFromPicker(terminalPicker(vm).terminals.first { it.id == 1 })
        await(vm) { it as? AuthState.PinLogin }

        vm.loginWithPin("0000")
        val wrong = await(vm) { (it as? AuthState.PinLogin)?.takeIf { p -> p.wrongPin } }
        assertEquals("Neispravan PIN kod. Pokušajte ponovo.", wrong.error)

        vm.loginWithPin("5678")
        signedIn(vm)
        assertEquals("app", app.sessionManager.getState())
        assertEquals(2, app.sessionManager.getUserId())
    }

    /** Job: PIN login offline — with the server out of reach, the PIN is checked against the bcrypt hashes of the hydrated cache. */
    @Test
    fun pinLoginOfflineChecksTheCachedHashes() {
        signInWithPin()
        app.terminalConfigStore.setOfflineMode(true)
        runBlocking { app.hydrationService.hydrateForced("test") }
        app.sessionManager.clearAppSession(false)
        link.cut = true
        val vm = AuthViewModel(app)
        await(vm) { it as? AuthState.PinLogin }

        vm.loginWithPin("0000")
        assertEquals("Pogrešan PIN (offline)", await(vm) { (it as? AuthState.PinLogin)?.error })

        vm.loginWithPin("2468")
        signedIn(vm)
        assertEquals(3, app.sessionManager.getUserId())
    }

    /** Job: direct login — a user who may skip the PIN is signed in on picking the terminal. */
    @Test
    fun directLoginSkipsThePin() {
        val vm = AuthViewModel(app)
        vm.login("konobar@stub.test", "konobar123")
        val picker = terminalPicker(vm)
        assertTrue(picker.canSkipPin)

        vm.selectTerminalFromPicker(picker.terminals.first { it.id == 1 })
        signedIn(vm)

        assertEquals(3, app.sessionManager.getUserId())
        assertEquals(1, app.sessionManager.getTerminalId())
    }

    /** A receipt of Kasa 1 (TCR tc111tc111) signed on this device, in the outbox as [status]; gives its outbox id. */
    private fun queueReceipt(ordinal: Int, issued: String, status: String): Long = runBlocking {
        val invoiceId = app.offlineDatabase.offlineInvoiceDao().insert(
            OfflineInvoice(
                invoiceNumber = "bu111bu111/$ordinal/2026/tc111tc111", invoiceOrdinal = ordinal, issueDatetime = issued,
                sendDatetime = issued, fiscalDate = issued.take(10), businessUnitId = 1,
                posTerminalId = 1, invoiceType = "CASH", invType = "INVOICE", operatorCode = "kk222kk222",
                tcrCode = "tc111tc111", businessUnitCode = "bu111bu111", softCode = "ss123ss123", companyPib = "02999999",
                isIssuerInVat = true, ikof = "IKOF$ordinal", iic = "IIC", signedXml = "<x/>", qrUrl = "", totalPrice = 1.0,
                totalVatAmount = 0.0, totalPriceWithoutVat = 1.0, totalDiscount = 0.0, paymentMethods = "[]",
                sameTaxes = "[]", operatorUserId = 2, schemaName = "company_stub",
            )
        )
        app.offlineDatabase.syncOutboxDao().insert(
            SyncOutbox(entityType = "invoice", entityId = invoiceId, schemaName = "company_stub", status = status,
                lastAttemptAt = System.currentTimeMillis())
        )
    }

    /** Job: switching terminal while receipts of another TCR still wait in the outbox raises the guard, not the switch. */
    @Test
    fun anUndrainedOutboxGuardsTheTerminalSwitch() {
        val vm = AuthViewModel(app)
        vm.login("kasir@stub.test", "kasir123")
        val terminals = terminalPicker(vm).terminals
        val outboxId = queueReceipt(1, "2026-01-05T10:00:00+01:00", "syncing")

        try {
            vm.selectTerminalFromPicker(terminals.first { it.id == 2 })
            val guard = await { vm.switchGuard.value as? TerminalSwitchGuard.ConfirmDrain }

            assertEquals(1, guard.blockingCount)
            assertEquals(2, guard.target.id)
            assertTrue(vm.authState.value is AuthState.TerminalPicker)
        } finally {
            // The database lives as long as the JVM: the receipt left behind would guard the next switch too.
            runBlocking { app.offlineDatabase.syncOutboxDao().deleteById(outboxId) }
        }
    }

    /** Job: "Pošalji i promijeni" sends the waiting receipts from the terminal picker's session, switches the terminal
     *  and opens the after-login page. */
    @Test
    fun theWaitingReceiptsAreSentAndTheTerminalSwitched() {
        val login = Robolectric.buildActivity(LoginComposeActivity::class.java).setup().also { opened += it }.get()
        signInWithPin()
        app.apiClient.cashDepositService.registerCashDeposit(CashDepositRequest("INITIAL", 50.0, 1)).execute()
        val now = ZonedDateTime.now(ZoneId.of("Europe/Podgorica")).truncatedTo(ChronoUnit.SECONDS).toOffsetDateTime()
        val vm = ViewModelProvider(login)[AuthViewModel::class.java]
        vm.login("admin@stub.test", "admin123")
        vm.selectCompany(await(vm) { (it as? AuthState.CompanyPicker)?.companies?.firstOrNull() })
        val target = terminalPicker(vm).terminals.first { it.id == 2 }
        val outboxId = queueReceipt(900, now.toString(), "pending")
        vm.selectTerminalFromPicker(target)
        val guard = await { vm.switchGuard.value as? TerminalSwitchGuard.ConfirmDrain }

        // The tap counts once the check that raised the guard has ended; the guard then leaves ConfirmDrain.
        await { if (vm.switchGuard.value is TerminalSwitchGuard.ConfirmDrain) null.also { vm.confirmDrainAndSwitch(guard.target) } else true }

        runCatching { await(vm) { it as? AuthState.Success } }.getOrElse { error("not switched; guard is ${vm.switchGuard.value}") }
        assertEquals(2, app.sessionManager.getTerminalId())
        assertEquals("synced", runBlocking { app.offlineDatabase.syncOutboxDao().getById(outboxId) }?.status)
        val started = mutableListOf<String?>()
        await { Ui.idle(); started += startedFrom(login); login.isFinishing.takeIf { it } }
        // Prodaja over Početna, newest first, once.
        assertEquals(listOf(InvoiceComposeActivity::class.java.name, MainComposeActivity::class.java.name), started)
    }

    /** Job: log out — the app session ends, the PIN user's terminal is kept and sign-in opens on the PIN step. */
    @Test
    fun logoutReturnsToTheSignInScreen() {
        signInWithPin()
        val home = Robolectric.buildActivity(MainComposeActivity::class.java).setup().also { opened += it }.get()

        home.performLogout()
        await { home.isFinishing.takeIf { it } }

        assertTrue(LoginComposeActivity::class.java.name in startedFrom(home))
        assertEquals("preApp", app.sessionManager.getState())
        assertFalse(app.apiClient.cookieJar.hasCookie("app_rt"))
        val vm = AuthViewModel(app)
        assertEquals(1, await(vm) { (it as? AuthState.PinLogin)?.terminal?.id })
    }

    /** Job: session refresh — an expired access token is renewed from the app_rt cookie and the call goes through. */
    @Test
    fun anExpiredTokenIsRefreshedFromTheCookie() {
        signInWithPin()
        app.sessionManager.updateAccessToken("expired")

        val response = app.apiClient.companyService.getMyCompany().execute()

        assertTrue(response.isSuccessful)
        assertTrue(app.sessionManager.isLoggedIn())
        assertFalse(app.sessionManager.getAccessToken() == "expired")
    }

    /** A refused refresh ends the app session and sends the screen in front to sign-in. */
    @Test
    fun aRefusedRefreshEndsTheSessionAndOpensSignIn() {
        signInWithPin()
        val host = Robolectric.buildActivity(Host::class.java).setup().also { opened += it }.get()
        app.apiClient.cookieJar.clear()
        app.sessionManager.updateAccessToken("expired")

        val response = app.apiClient.companyService.getMyCompany().execute()

        assertEquals(401, response.code())
        assertFalse(app.sessionManager.isLoggedIn())
        assertTrue(app.sessionManager.lastRefreshRejected)
        assertTrue(LoginComposeActivity::class.java.name in startedFrom(host))
    }

    /** A server that no longer knows the kept app_rt cookie refuses the refresh: the session ends as well. */
    @Test
    fun aRefusedRefreshWithTheCookieKeptEndsTheSession() {
        signInWithPin()
        val host = Robolectric.buildActivity(Host::class.java).setup().also { opened += it }.get()
        app.sessionManager.updateAccessToken("expired")

        val code = gatedCall(secondBackend { })

        assertEquals(401, code)
        assertFalse(app.sessionManager.isLoggedIn())
        assertTrue(LoginComposeActivity::class.java.name in startedFrom(host))
    }

    /** Job: COMPANY_INACTIVE keeps the session and shows the blocker over the screen in front. */
    @Test
    fun anInactiveCompanyKeepsTheSessionAndShowsTheBlocker() {
        signInWithPin()
        val host = Robolectric.buildActivity(Host::class.java).setup().also { opened += it }.get()

        val code = gatedCall(secondBackend { getAsJsonObject("company").addProperty("isActive", false) })

        assertEquals(401, code)
        assertTrue(app.sessionManager.isLoggedIn())
        assertTrue(CompanyInactiveComposeActivity::class.java.name in startedFrom(host))
    }

    /** Job: TERMINAL_INACTIVE on a terminal with the OFFLINE module keeps the session and brings home (its blocker) to the front. */
    @Test
    fun anInactiveTerminalBringsHomeToTheFront() {
        signInWithPin()
        app.terminalConfigStore.setOfflineMode(true)
        val host = Robolectric.buildActivity(Host::class.java).setup().also { opened += it }.get()

        val code = gatedCall(secondBackend { getAsJsonArray("terminals")[0].asJsonObject.addProperty("isActive", false) })

        assertEquals(401, code)
        assertTrue(app.sessionManager.isLoggedIn())
        assertEquals(TerminalState.Inactive("deleted"), app.terminalManager.state.value)
        assertTrue(MainComposeActivity::class.java.name in startedFrom(host))
    }

    /** Job: the blocker shows the contact that the company-inactive answer carries, with its call button. */
    @Test
    fun theBlockerShowsTheCompanysContactToCall() {
        signInWithPin()
        link.target = URI(secondBackend { getAsJsonObject("company").addProperty("isActive", false) })
        link.cut = true   // the connections already open still lead to the first stand-in
        link.cut = false

        opened += Robolectric.buildActivity(CompanyInactiveComposeActivity::class.java).setup()

        assertTrue(Ui.waitFor("Pozovi"))
        assertTrue(Ui.has("Stub Podrška d.o.o.") && Ui.has("+382 20 000 111"))
    }

    /** The blocker closes by itself once the company answers again. */
    @Test
    fun theBlockerClosesWhenTheCompanyIsActive() {
        signInWithPin()
        val blocker = Robolectric.buildActivity(CompanyInactiveComposeActivity::class.java).setup().also { opened += it }.get()

        assertTrue(await { blocker.isFinishing.takeIf { it } })
    }

    /** A gated call to [backend] through the app's own interceptor and authenticator; gives the status. */
    private fun gatedCall(backend: String): Int {
        val client = OkHttpClient.Builder()
            .cookieJar(app.apiClient.cookieJar)
            .addInterceptor(AuthInterceptor(app.sessionManager))
            .authenticator(TokenAuthenticator(app.sessionManager, backend, app.apiClient.cookieJar))
            .build()
        return client.newCall(Request.Builder().url(backend + "admin/companies/me").build()).execute().use { it.code }
    }

    /** A second stand-in with the same users and token secret as the first, its seed changed by [change]. */
    private fun secondBackend(change: JsonObject.() -> Unit): String {
        val seedFile = listOf(File("../stubs/backend/seed.json"), File("stubs/backend/seed.json")).first { it.exists() }
        val seed = JsonParser.parseString(seedFile.readText()).asJsonObject.apply(change)
        val copy = File.createTempFile("seed-changed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", classPath, "me.jalvavia.stub.BackendMain",
            "--port", "0", "--mqtt-port", "0", "--seed", copy.path,
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val port = process.inputStream.bufferedReader().readLine()!!.substringAfterLast(' ').trim()
        return "http://127.0.0.1:$port/api/"
    }
}
