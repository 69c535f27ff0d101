package me.jalvavia.ui.support

import android.os.Looper
import kotlinx.coroutines.runBlocking
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.sync.AuthFlowService
import me.jalvavia.tour.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The support sheet's model against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SupportRequestTest {
    private val app = RuntimeEnvironment.getApplication() as JalvaViaApplication

    companion object {
        /** Before the application is made, so its API client points at the stand-in. */
        @BeforeClass @JvmStatic
        fun standIn() {
            StubBackend.start()
        }
    }

    /** Job: a signed-in merchant's question reaches the support desk, and Početna shows it for the rest of the day. */
    @Test
    fun aQuestionSentFromTheSheetReachesTheStandIn() {
        val login = runBlocking { app.authFlowService.loginWithCredentials("admin@stub.test", "admin123") }
        assertTrue("$login", login is AuthFlowService.LoginResult.Success)

        val model = SupportViewModel()
        model.open()
        waitFor { model.state.value.readyContact != null }
        assertEquals(SupportRecipientKind.DISTRIBUTOR, model.state.value.readyContact!!.kind)

        model.pickTopic(SupportTopic.PRINTER)
        model.editMessage("Štampač ne štampa logo")
        model.send(online = true)
        waitFor { model.state.value.phase is SupportPhase.Sent }

        val sent = SupportHome.model.sentToday()!!
        assertEquals(SupportTopic.PRINTER, sent.topic)
        assertEquals("Štampač ne štampa logo", sent.message)
    }

    /** Offline never sends: the question stays in the sheet, with the reason said. */
    @Test
    fun offlineTheQuestionStaysInTheSheet() {
        val login = runBlocking { app.authFlowService.loginWithCredentials("admin@stub.test", "admin123") }
        assertTrue("$login", login is AuthFlowService.LoginResult.Success)
        val model = SupportViewModel()
        model.open()
        waitFor { model.state.value.readyContact != null }

        model.editMessage("Ne radi skener")
        model.send(online = false)

        assertEquals(SupportPhase.Editing, model.state.value.phase)
        assertEquals("Ne radi skener", model.state.value.message)
        assertNotNull(model.state.value.error)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        check(condition()) { "condition not met in 10 s" }
    }
}
