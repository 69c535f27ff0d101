package me.jalvavia.util.terminal

import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.VatStatusFlagStore
import me.jalvavia.data.model.Terminal
import me.jalvavia.data.sync.VatStatusFlagAction
import me.jalvavia.data.sync.VatStatusFlagSource
import me.jalvavia.tour.StubBackend
import me.jalvavia.ui.auth.compose.AuthState
import me.jalvavia.ui.auth.compose.AuthViewModel
import me.jalvavia.ui.reports.ShadowPdfDocument
import me.jalvavia.ui.reports.ShadowPdfRenderer
import me.jalvavia.ui.reports.ShadowPdfRendererPage
import me.jalvavia.util.update.OtaPhase
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/**
 * The hardware terminal's jobs through the app's TerminalManager against the stand-in backend and its
 * MQTT broker: provisioning and approval, the heartbeat with remote config and the blockers, MQTT
 * config, commands and print jobs, log requests and OTA updates. The stand-in's operator console
 * (/stub/...) plays the back office.
 */
@RunWith(RobolectricTestRunner::class)
class TerminalManagerTest {
    companion object {
        private lateinit var stub: String

        @BeforeClass @JvmStatic
        fun backend() {
            stub = StubBackend.start().removeSuffix("api/") + "stub/"
        }
    }

    private val app = RuntimeEnvironment.getApplication() as JalvaViaApplication
    private val manager get() = app.terminalManager
    private val deviceId get() = app.secureKeyStore.getDeviceId()
    private val http = OkHttpClient()

    @After
    fun tearDown() {
        manager.stop()
    }

    /** A call to the stand-in's operator console; its `data`. */
    private fun console(method: String, path: String, json: String? = null): JsonElement {
        val body = json?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET") null else ByteArray(0).toRequestBody()
        http.newCall(Request.Builder().url(stub + path).method(method, body).build()).execute().use {
            return JsonParser.parseString(it.body!!.string()).asJsonObject.get("data")
        }
    }

    /** This device as the stand-in knows it. */
    private fun device(): JsonObject =
        console("GET", "devices").asJsonArray.map { it.asJsonObject }.first { it.get("deviceId").asString == deviceId }

    private fun events(): List<JsonObject> =
        (device().get("events") as? JsonArray)?.map { it.asJsonObject } ?: emptyList()

    private fun waitFor(what: String, seconds: Int = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue("$what: not in $seconds s (state ${manager.state.value})", condition())
    }

    /** The event the terminal published whose name starts with [prefix]. */
    private fun awaitEvent(prefix: String): JsonObject {
        waitFor("event $prefix") { events().any { it.get("event").asString.startsWith(prefix) } }
        return events().last { it.get("event").asString.startsWith(prefix) }
    }

    /** The broker got the terminal's „online“, sent after its subscriptions: commands reach it from now on. */
    private fun mqttUp() =
        waitFor("MQTT") { (device().get("mqttStatus") as? JsonObject)?.get("status")?.asString == "online" }

    /** The device registers, the back office approves it, a status poll brings the key: Active, with MQTT up. */
    private fun approved(): String {
        runBlocking { manager.provision("02999999", "test") }
        console("POST", "devices/$deviceId/approve")
        manager.pollPending()
        waitFor("approval") { manager.state.value == TerminalState.Active }
        mqttUp()
        return app.secureKeyStore.getApiKey()!!
    }

    /** The cashier signs in on Kasa 1 with her PIN; the sign-in itself registers the device. */
    private fun signedInAndApproved(): String {
        val vm = AuthViewModel(app)
        vm.login("kasir@stub.test", "kasir123")
        waitFor("terminal picker") { (vm.authState.value as? AuthState.TerminalPicker)?.terminals?.isNotEmpty() == true }
        vm.selectTerminalFromPicker((vm.authState.value as AuthState.TerminalPicker).terminals.first { it.id == 1 })
        waitFor("PIN") { vm.authState.value is AuthState.PinLogin }
        vm.loginWithPin("5678")
        waitFor("sign-in") { vm.authState.value is AuthState.Success }
        waitFor("provisioning") { manager.state.value == TerminalState.WaitingForApproval }
        console("POST", "devices/$deviceId/approve")
        manager.pollPending()
        waitFor("approval") { manager.state.value == TerminalState.Active }
        mqttUp()
        return app.secureKeyStore.getApiKey()!!
    }

    /** Job: a new device registers with the company's tax id, waits for approval and keeps the key it is given. */
    @Test
    fun aNewDeviceIsApprovedOnAStatusPollAndKeepsItsKey() {
        manager.provisionWithTaxId("02999999")
        waitFor("registration") { manager.state.value == TerminalState.WaitingForApproval }
        assertTrue(manager.needsProvisioning())
        assertEquals("02999999", device().get("taxId").asString)

        // The stand-in approves a pending device on its second status poll.
        manager.pollPending()
        manager.pollPending()
        waitFor("approval") { manager.state.value == TerminalState.Active }

        assertFalse(manager.needsProvisioning())
        assertEquals(device().get("apiKey").asString, app.secureKeyStore.getApiKey())
        waitFor("first heartbeat") { device().has("lastHeartbeatAt") }
    }

    /** Job: the heartbeat brings the settings once per version and blocks a POS terminal the backend deactivated. */
    @Test
    fun theHeartbeatAppliesSettingsOncePerVersionAndBlocksAnInactiveTerminal() = runBlocking {
        val key = approved()
        app.sessionManager.saveSelectedTerminal(Terminal(id = 3))      // „Stara kasa“, deactivated
        console("PUT", "devices/$deviceId/config", """{"appSettings":{"showLogoutHome":false},"appSettingsVersion":7}""")

        manager.sendHeartbeat(key)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TerminalState.Inactive("deleted"), manager.state.value)
        assertFalse(app.settingsManager.showLogoutOnHomeScreen.value)

        // The same settings version is not applied again over a change made on the device;
        // an active POS terminal lifts the blocker.
        app.settingsManager.setShowLogoutOnHomeScreen(true)
        app.sessionManager.saveSelectedTerminal(Terminal(id = 1))
        manager.sendHeartbeat(key)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.settingsManager.showLogoutOnHomeScreen.value)
        assertEquals(TerminalState.Active, manager.state.value)
    }

    @Test
    fun aKeyTheServerRefusesEndsInKeyMissedAndARevokedDeviceInRevoked() = runBlocking {
        manager.sendHeartbeat("hwt_unknown")
        assertEquals(TerminalState.KeyMissed, manager.state.value)

        val key = approved()
        console("POST", "devices/$deviceId/revoke")
        manager.sendHeartbeat(key)
        assertEquals(TerminalState.Revoked, manager.state.value)
    }

    /** Job: the back office reports the terminal's VAT status blocked; the heartbeat hands it to the signer check, whose
     *  flag keeps the next sales online (SellingJobsTest follows the flag to a sale). */
    @Test
    fun aHeartbeatReportingTheVatStatusBlockedRaisesTheOnlineOnlyFlag() = runBlocking {
        val key = approved()
        val flag = VatStatusFlagStore(app) { true }
        assertEquals(null, flag.current())

        console("PUT", "devices/$deviceId/vat-status", """{"blocked":true}""")
        manager.sendHeartbeat(key)

        assertEquals(VatStatusFlagSource.HEARTBEAT, flag.current()?.source)
        assertEquals(VatStatusFlagAction.BLOCK, flag.current()?.action)
    }

    /** A heartbeat answer overtaken by a newer write of the flag decides nothing: „not blocked“ sent before the flag
     *  was set does not clear it. */
    @Test
    fun aHeartbeatAnswerOvertakenByAFlagWriteLeavesTheFlag() {
        val check = app.vatStatusSignerCheck
        val sentAt = check.generation
        check.onHeartbeat(true, check.generation, "company_stub")

        check.onHeartbeat(false, sentAt, "company_stub")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(VatStatusFlagSource.HEARTBEAT, VatStatusFlagStore(app) { true }.current()?.source)
    }

    /** Job: a config pushed on terminals/<deviceId>/config changes a setting of the terminal. */
    @Test
    fun aConfigPushedOverMqttChangesASetting() {
        approved()
        waitFor("first config") { app.terminalConfigStore.getLastKnown() != null }
        console("PUT", "devices/$deviceId/config", """{"appSettings":{"printFontSize":15},"appSettingsVersion":3}""")

        waitFor("setting") { app.settingsManager.printFontSize.value == 15 }
        assertEquals(3, app.terminalConfigStore.appSettingsVersion)
    }

    /** Jobs: the remote test print, a diagnostics query and a forced hydration are answered on the events topic. */
    @Test
    fun remoteCommandsAreAnsweredOnTheEventsTopic() {
        signedInAndApproved()

        console("POST", "devices/$deviceId/command", """{"type":"testPrinter"}""")
        assertEquals(RemoteTestPrint.DONE, awaitEvent("testPrinter").get("event").asString)

        console("POST", "devices/$deviceId/command", """{"type":"getDeviceHealth"}""")
        assertTrue(awaitEvent("deviceHealth").getAsJsonObject("data").size() > 0)

        console("POST", "devices/$deviceId/command", """{"type":"forceHydration","payload":{"reason":"test"}}""")
        assertEquals("hydration:force:done", awaitEvent("hydration:force").get("event").asString)
        assertTrue(app.offlineDataStore.getSessionMe() != null)
    }

    /** Job: a waiter's sale routed to this main terminal arrives as a print job and is printed here. */
    @Test
    @Config(shadows = [ShadowPdfDocument::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
    fun aRoutedPrintJobIsPrintedAndAcknowledged() {
        signedInAndApproved()
        val invoice = """{"id":901,"invoiceNumber":"9/2026","totalPrice":4.5,"issueDatetime":"2026-01-02T10:00:00Z"}"""
        console("POST", "devices/$deviceId/print", """{"type":"routedInvoice","data":{"correlationId":"c-901","ikof":"IK901","invoice":$invoice}}""")

        val done = awaitEvent("print:")
        assertEquals("print:done", done.get("event").asString)
        assertEquals("c-901", done.getAsJsonObject("data").get("correlationId").asString)
    }

    /** Job: logs the back office asks for come with the next heartbeat, are uploaded and the request is closed. */
    @Test
    fun requestedLogsAreUploadedOnTheNextHeartbeat() = runBlocking {
        val key = approved()
        val requestId = console("POST", "devices/$deviceId/request-logs").asJsonObject.get("requestId").asString

        manager.sendHeartbeat(key)
        waitFor("upload") { device().get("pendingLogUpload")?.isJsonNull != false }
        assertTrue(manager.activeLogUploadRequestId == null)
        assertTrue(app.getSharedPreferences("terminal_log_request", Context.MODE_PRIVATE).getBoolean("done", false))
        assertEquals(requestId, app.getSharedPreferences("terminal_log_request", Context.MODE_PRIVATE).getString("requestId", null))
    }

    /** Job: an offered update downloads from the backend's address; put off with „Kasnije“ an optional one is not offered
     *  again until a restart, a mandatory one always is. */
    @Test
    fun anOfferedUpdateDownloadsAndOnlyAMandatoryOneComesBackAfterKasnije() = runBlocking {
        val key = approved()
        manager.stop()          // only this test's heartbeats from here on
        fun offer(mandatory: Boolean) = console("PUT", "latest-app",
            """{"version":"3.0.7","versionCode":147,"downloadUrl":"/stub/app.apk","isMandatory":$mandatory}""")
        try {
            offer(mandatory = false)
            manager.sendHeartbeat(key)
            assertEquals("3.0.7", manager.pendingUpdate.value!!.version)
            assertTrue(manager.pendingUpdate.value!!.downloadUrl.startsWith(stub))

            // The system's DownloadManager: fetch what was queued into the asked-for file.
            ShadowStatFs.registerStats(app.filesDir, 1_000_000, 500_000, 500_000)     // room for the APK
            manager.startUpdate(manager.pendingUpdate.value!!)
            val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
            waitFor("download queued") { downloads.requestCount > 0 }
            val request = shadowOf((0L..9L).firstNotNullOf { downloads.getRequest(it) })
            http.newCall(Request.Builder().url(request.uri.toString()).build()).execute().use { r ->
                File(request.destination.path!!).writeBytes(r.body!!.bytes())
            }
            request.status = DownloadManager.STATUS_SUCCESSFUL
            waitFor("download done") { manager.otaDownload.value?.phase == OtaPhase.READY }

            manager.dismissUpdate()
            manager.sendHeartbeat(key)
            assertEquals(null, manager.pendingUpdate.value)

            offer(mandatory = true)
            manager.sendHeartbeat(key)
            assertTrue(manager.pendingUpdate.value!!.isMandatory)
        } finally {
            console("PUT", "latest-app", """{"version":"3.0.6","versionCode":146,"downloadUrl":"/stub/app.apk","isMandatory":false}""")
        }
    }
}
