package me.jalvavia.util.update

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import me.jalvavia.data.model.terminal.PendingUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The OTA download state machine, with the download itself held in the test's hand. */
class OtaDownloadCoordinatorTest {
    private val update = PendingUpdate("3.0.7", 147, "http://127.0.0.1/app.apk", isMandatory = false)
    private val finish = CompletableDeferred<OtaDownloadResult>()
    private var downloads = 0

    private fun coordinator(gate: (PendingUpdate) -> OtaFailure? = { null }) = OtaDownloadCoordinator(
        scope = CoroutineScope(Dispatchers.Unconfined),
        downloader = { _, _, _ -> downloads++; finish.await() },
        gate = gate,
        tillOnline = { true },
        isAppVisible = { true },
        nowMs = { 0L },
        log = {},
    )

    private fun apk() = File.createTempFile("ota", ".apk").apply { writeBytes(ByteArray(64)); deleteOnExit() }

    /** Job: an offered update is downloaded and handed to the installer — once, however many screens ask. */
    @Test
    fun aFinishedDownloadIsHandedToTheInstallerOnce() {
        val ota = coordinator()
        ota.start(update)
        assertEquals(OtaPhase.PREPARING, ota.state.value!!.phase)

        val file = apk()
        finish.complete(OtaDownloadResult(file, "ok"))
        assertEquals(OtaPhase.READY, ota.state.value!!.phase)

        val launched = mutableListOf<File>()
        val launch = { f: File, _: PendingUpdate -> launched += f; true }
        assertTrue(ota.handOff(auto = true, recheck = { null }, fileExists = { true }, launch = launch))
        assertFalse(ota.handOff(auto = false, recheck = { null }, fileExists = { true }, launch = launch))
        assertEquals(listOf(file), launched)

        // Back from the installer without the new version: offered again, but no longer on its own.
        ota.onHostResumed()
        assertEquals(OtaPhase.READY, ota.state.value!!.phase)
        assertFalse(ota.handOff(auto = true, recheck = { null }, fileExists = { true }, launch = launch))
    }

    @Test
    fun aMissingPermissionKeepsTheDownloadReadyAndAVanishedFileFailsIt() {
        val ota = coordinator()
        ota.start(update)
        finish.complete(OtaDownloadResult(apk(), "ok"))

        assertFalse(ota.handOff(auto = false, recheck = { OtaFailure.PERMISSION }, fileExists = { true }, launch = { _, _ -> true }))
        assertEquals(OtaPhase.READY, ota.state.value!!.phase)

        assertFalse(ota.handOff(auto = false, recheck = { null }, fileExists = { false }, launch = { _, _ -> true }))
        assertEquals(OtaPhase.FAILED, ota.state.value!!.phase)
        assertEquals(OtaFailure.FILE_MISSING, ota.state.value!!.failure)
    }

    @Test
    fun onlyANonMandatoryDownloadInFlightCanBeCancelledAndALateFinishStaysCancelled() {
        val ota = coordinator()
        ota.start(update)
        assertFalse(ota.cancel(mandatoryNow = true))
        assertEquals(OtaPhase.PREPARING, ota.state.value!!.phase)

        assertTrue(ota.cancel(mandatoryNow = false))
        finish.complete(OtaDownloadResult(apk(), "ok"))
        assertEquals(OtaPhase.CANCELLED, ota.state.value!!.phase)
        assertFalse(ota.handOff(auto = false, recheck = { null }, fileExists = { true }, launch = { _, _ -> true }))
    }

    @Test
    fun anotherVersionOfferedDropsTheAttempt() {
        val ota = coordinator()
        ota.start(update)
        ota.onOffered(update.copy(version = "3.0.8", versionCode = 148))
        assertNull(ota.state.value)
    }

    @Test
    fun aRefusingGateFailsBeforeAnyDownloadAndNoSpaceFailsAsStorage() {
        val refused = coordinator(gate = { OtaFailure.STORAGE })
        refused.start(update)
        assertEquals(OtaPhase.FAILED, refused.state.value!!.phase)
        assertEquals(0, downloads)

        val ota = coordinator()
        ota.start(update)
        finish.complete(OtaDownloadResult(null, "no room", failReason = android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE))
        assertEquals(OtaFailure.STORAGE, ota.state.value!!.failure)
    }
}
