package me.jalvavia.util.update

import me.jalvavia.data.model.terminal.PendingUpdate
import me.jalvavia.util.log.FileLogger
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Runs one OTA download at a time. It owns the state the operator sees and decides when a downloaded
 * release may be handed to the installer: [readyFile] is set only by a finished download, and only
 * [handOff] passes it on.
 *
 * A version that no longer matches the in-flight one cancels that attempt, so two downloads never race
 * the installer.
 *
 * The download, the gate, the app's visibility and the clock are injected, so the state machine runs
 * without Android.
 */
class OtaDownloadCoordinator(
    private val scope: CoroutineScope,
    private val downloader: Downloader,
    private val gate: (PendingUpdate) -> OtaFailure?,
    private val tillOnline: () -> Boolean,
    private val isAppVisible: () -> Boolean,
    private val nowMs: () -> Long,
    private val log: (String) -> Unit = { FileLogger.i(TAG, it) },
) {

    /** The download itself, abstracted so this class is testable off-device. */
    fun interface Downloader {
        suspend fun download(
            url: String,
            onSnapshot: (DownloadSnapshot) -> Unit,
            cancelCause: () -> String?,
        ): OtaDownloadResult
    }

    // Guards `_state`, `job`, `current` and `attemptCounter`. The Attempt counters are written
    // only from that attempt's download coroutine.
    private val lock = Any()
    private val _state = MutableStateFlow<OtaDownloadState?>(null)
    val state: StateFlow<OtaDownloadState?> = _state.asStateFlow()

    private var job: Job? = null
    private var attemptCounter = 0

    /** The attempt the in-flight download belongs to; only its `number` may write the state. */
    private var current: Attempt? = null

    /** The finished download that may be handed to the installer. */
    @Volatile
    private var readyFile: File? = null

    /** Outcome and duration of the last summarized attempt, for [health]. */
    @Volatile
    private var lastOutcome: Pair<String, Long>? = null

    /**
     * Start downloading [update]. Ignored while the same release is in flight, ready or installing;
     * otherwise any previous attempt is replaced. Returns immediately — progress is in [state].
     */
    fun start(update: PendingUpdate) {
        synchronized(lock) {
            val existing = _state.value
            // The same versionCode is reused while it is downloading, ready or installing. A
            // failed or cancelled one starts a new attempt.
            val reusable = existing != null && existing.versionCode == update.versionCode &&
                (existing.inFlight || existing.phase == OtaPhase.READY || existing.phase == OtaPhase.INSTALLING)
            if (reusable) {
                log("OTA_START_IGNORED version=${update.version}: attempt ${existing!!.attempt} is already ${existing.phase}")
                return
            }
            launchAttempt(update, reason = "replaced by a new attempt")
        }
    }

    /**
     * The operator's restart. Only valid while [OtaDownloadState.canRestartNow] holds for the same
     * release; replaces the attempt with a fresh one. Anything else is ignored.
     */
    fun restartNow(update: PendingUpdate?) {
        synchronized(lock) {
            val s = _state.value ?: return
            // A restart needs a matching versionCode. Otherwise the operator could restart a
            // release other than the one shown.
            if (!s.canRestartNow || update == null || update.versionCode != s.versionCode) {
                log("OTA_RESTART_IGNORED phase=${s.phase} canRestartNow=${s.canRestartNow}")
                return
            }
            log("OTA_RESTART_BY_OPERATOR version=${s.version} attempt=${s.attempt} phase=${s.phase} — no byte had arrived, " +
                "so nothing is lost; a fresh request goes now instead of after DownloadManager's next pause")
            launchAttempt(update, reason = "restarted by the operator")
        }
    }

    /**
     * "Otkaži". Only a non-mandatory update may be cancelled, and only while it is in flight. Returns
     * whether it cancelled.
     */
    fun cancel(mandatoryNow: Boolean): Boolean {
        synchronized(lock) {
            val s = _state.value ?: return false
            // A mandatory update is refused before the phase is checked, so it is refused even
            // when nothing is in flight.
            if (mandatoryNow) {
                log("OTA_CANCEL_REFUSED version=${s.version}: the update is mandatory")
                return false
            }
            if (!s.inFlight) {
                log("OTA_CANCEL_IGNORED version=${s.version}: already ${s.phase}")
                return false
            }
            // The cause and CANCELLED are set under the lock before the job is cancelled. A result
            // arriving late then finds the state already cancelled.
            current?.cancelCause = "cancelled by the operator (Otkaži)"
            _state.value = s.copy(phase = OtaPhase.CANCELLED, canRestartNow = false)
            job?.cancel()
            log("OTA_CANCELLED_BY_OPERATOR version=${s.version} attempt=${s.attempt} at ${s.bytes / 1024}KB")
            return true
        }
    }

    /**
     * An update was offered. A version other than the tracked one cancels the attempt and clears the
     * state — two downloads must never race the installer.
     */
    fun onOffered(update: PendingUpdate) {
        synchronized(lock) {
            val s = _state.value ?: return
            if (s.versionCode == update.versionCode) return
            log("OTA_SUPERSEDED version=${s.version} (${s.phase}) by ${update.version}")
            current?.cancelCause = "superseded by version ${update.version}"
            job?.cancel()
            // Clearing current, readyFile and the state together makes any handOff that has not
            // yet claimed the file return false.
            current = null
            readyFile = null
            _state.value = null
        }
    }

    /**
     * Hand a finished APK to the system installer through [launch]. [auto] true means the download
     * finished while the app was visible; it is honoured only while [OtaDownloadState.autoInstall] holds.
     *
     * The work is claimed under the lock first, then done outside it, so a second caller cannot install
     * the same file twice.
     */
    fun handOff(
        auto: Boolean,
        origin: String = "?",
        recheck: () -> OtaFailure?,
        fileExists: (File) -> Boolean,
        launch: (File, PendingUpdate) -> Boolean,
    ): Boolean {
        val file: File
        val version: String
        val update: PendingUpdate
        val attemptNumber: Int
        synchronized(lock) {
            val s = _state.value ?: return false
            val pending = readyFile ?: return false
            val bound = current ?: return false
            if (s.phase != OtaPhase.READY) return false
            if (auto && !s.autoInstall) return false
            // This is the claim. A second caller now sees INSTALLING instead of READY and returns
            // false, and autoInstall is cleared so the install does not repeat on its own.
            _state.value = s.copy(phase = OtaPhase.INSTALLING, autoInstall = false)
            log("OTA_HANDOFF_CLAIMED version=${s.version} attempt=${s.attempt} by $origin " +
                "${if (auto) "(automatic: it finished in front of the operator)" else "(the operator tapped „Instaliraj“)"}")
            file = pending
            version = s.version
            update = bound.update
            attemptNumber = bound.number
        }

        // The recheck and the file check run outside the lock, so other callers are not blocked
        // while they run.
        val gate = recheck()
        if (gate != null) {
            log("OTA_HANDOFF_REFUSED version=$version: $gate — „Instaliraj“ waits until it is fixed")
            // This returns to READY only if this attempt is still INSTALLING, so it never
            // overwrites a newer attempt or a phase another caller has already changed.
            setPhase(attemptNumber, from = OtaPhase.INSTALLING) { it.copy(phase = OtaPhase.READY, autoInstall = false) }
            return false
        }
        if (!fileExists(file)) {
            // The parked file is gone; the attempt fails so the operator downloads it again.
            log("OTA_HANDOFF_FILE_MISSING version=$version: the parked APK is gone (reclaimed?) — the operator downloads it again")
            // readyFile is volatile, so clearing it outside the lock is seen by the next handOff.
            readyFile = null
            setPhase(attemptNumber, from = OtaPhase.INSTALLING, to = OtaPhase.FAILED, failure = OtaFailure.FILE_MISSING)
            return false
        }
        // The checks above ran outside the lock; go on only if this attempt still holds the claim.
        val still = synchronized(lock) { _state.value }
        if (still == null || still.attempt != attemptNumber || still.phase != OtaPhase.INSTALLING) {
            log("OTA_HANDOFF_ABANDONED version=$version: ${still?.let { "now ${it.version} ${it.phase}" } ?: "superseded"}")
            return false
        }
        val opened = try {
            launch(file, update)
        } catch (e: Exception) {
            log("OTA_INSTALL_HANDOFF_FAILED version=$version: ${e.javaClass.simpleName}")
            false
        }
        if (!opened) {
            // The installer did not open; offer „Instaliraj“ again.
            setPhase(attemptNumber, from = OtaPhase.INSTALLING) { it.copy(phase = OtaPhase.READY, autoInstall = false) }
        }
        return opened
    }

    /**
     * The app came back while an install was handed off and the new version is not running, so
     * „Instaliraj“ is offered again.
     */
    fun onHostResumed() {
        synchronized(lock) {
            val s = _state.value ?: return
            // Only an install that was handed off is re-offered. Other phases are left alone.
            if (s.phase != OtaPhase.INSTALLING) return
            // READY still holds the downloaded file, so re-offering "Instaliraj" costs nothing.
            log("OTA_INSTALLER_RETURNED version=${s.version}: back in the app without the new version — „Instaliraj“ offered again")
            _state.value = s.copy(phase = OtaPhase.READY, autoInstall = false)
        }
    }

    /** The operator dismissed the download card: a ready download no longer opens the installer on its own. */
    fun onDismissed() {
        synchronized(lock) {
            val s = _state.value ?: return
            // Only a pending automatic install is turned off. The ready file and the phase stay,
            // so „Instaliraj“ still works.
            if (s.phase == OtaPhase.READY && s.autoInstall) {
                _state.value = s.copy(autoInstall = false)
            }
        }
    }

    // ─── Attempt engine ──────────────────────────────────────────────────────────────────────────

    private fun launchAttempt(update: PendingUpdate, reason: String) {
        // Captured before `job` is reassigned below, so the new coroutine joins the old job and
        // not itself.
        val previousJob = job
        // The cause is set before cancelling, so the old attempt's summary records why it stopped
        // instead of the default "superseded".
        current?.cancelCause = reason
        previousJob?.cancel()
        val startMs = nowMs()
        // Attempt numbers only grow. Every state write checks this number, so a late callback from
        // an older attempt cannot change the state.
        val number = ++attemptCounter
        val attempt = Attempt(number = number, update = update, startMs = startMs)
        // Waiting time counts from the launch, not from the first snapshot. For example, a launch
        // at 0 followed by a zero-byte snapshot at 30000 gives 30 s waited.
        attempt.zeroSinceMs = startMs
        current = attempt
        // Cleared so that handOff can never install a file from an earlier attempt or release.
        readyFile = null
        _state.value = OtaDownloadState(
            version = update.version,
            versionCode = update.versionCode,
            mandatory = update.isMandatory,
            attempt = number,
            phase = OtaPhase.PREPARING,
        )
        job = scope.launch {
            // The replaced attempt finishes first.
            previousJob?.join()
            runAttempt(attempt)
        }
    }

    private suspend fun runAttempt(attempt: Attempt) {
        val update = attempt.update

        // The gate is asked once, before the download — not once per snapshot.
        val refused = gate(update)
        if (refused != null) {
            setPhase(attempt.number, to = OtaPhase.FAILED, failure = refused)
            summarize(attempt, outcome = "refused before downloading ($refused)")
            return
        }

        val result = try {
            downloader.download(
                url = update.downloadUrl,
                onSnapshot = { snap -> onSnapshot(attempt, snap) },
                cancelCause = { attempt.cancelCause },
            )
        } catch (e: CancellationException) {
            summarize(attempt, outcome = attempt.cancelCause)
            throw e
        } catch (e: Exception) {
            // Any other error becomes an ordinary failed result with no file, and it goes through
            // the failure path below.
            OtaDownloadResult(null, "${e.javaClass.simpleName}: ${e.message}")
        }

        val file = result.file
        if (file != null) {
            val bytes = file.length()
            // If no total was ever reported, the file length stands in for it. For example, a
            // total of -1 and a 5 MB file gives a 5 MB total.
            if (bytes > 0) { attempt.bytes = bytes; if (attempt.totalBytes <= 0) attempt.totalBytes = bytes }
            synchronized(lock) {
                val s = _state.value
                // The attempt number and the in-flight check are taken under the same lock that
                // cancel and onOffered use. A download that finishes after either of them
                // therefore never sets readyFile.
                if (s == null || s.attempt != attempt.number || !s.inFlight) {
                    // Cancelled or superseded between the last byte and this line. The file is unwanted.
                    log("OTA_DOWNLOAD_DONE_UNWANTED version=${update.version} attempt=${attempt.number}: ${s?.phase ?: "no state"}")
                    summarize(attempt, outcome = "downloaded, but ${s?.phase?.name?.lowercase() ?: "replaced"} first")
                    return
                }
                readyFile = file
                // Visibility is sampled once, at the moment the download finishes. Only then may
                // autoInstall be true.
                val visible = isAppVisible()
                // Progress is shown as complete even if the last snapshot fell short. For example,
                // 4900 KB of 5000 KB shows as 5000 KB.
                _state.value = s.copy(phase = OtaPhase.READY, bytes = maxOf(s.bytes, s.totalBytes), canRestartNow = false, autoInstall = visible)
                log("OTA_READY version=${update.version} attempt=${attempt.number} — " +
                    if (visible) "a screen is visible: the installer opens from it"
                    else "the app is in the background: „Instaliraj“ waits for the operator (Android blocks a background start)")
            }
            summarize(attempt, outcome = "downloaded (${result.pauses} pause(s))")
            return
        }

        val failure = OtaStates.failureOf(result.failReason)
        setPhase(attempt.number) { it.copy(phase = OtaPhase.FAILED, canRestartNow = false, failure = failure) }
        log("OTA_FAILED version=${update.version} attempt=${attempt.number} as $failure: ${result.detail}")
        summarize(attempt, outcome = "failed as $failure (${result.pauses} pause(s))")
    }

    private fun onSnapshot(attempt: Attempt, snap: DownloadSnapshot) {
        val online = tillOnline()
        val phase = OtaStates.phaseOf(snap, online)
        val now = nowMs()

        if (phase != attempt.phase) {
            // The time spent in the phase being left is added to its total. For example, PREPARING
            // from 0 to 12000 adds 12000 ms.
            attempt.phaseMs.merge(attempt.phase, now - attempt.phaseSinceMs) { a, b -> a + b }
            attempt.phase = phase
            attempt.phaseSinceMs = now
            attempt.transitions++
        }
        attempt.bytes = snap.bytes
        attempt.totalBytes = snap.totalBytes
        // 4 and 2: DownloadManager's STATUS_PAUSED with PAUSED_WAITING_FOR_NETWORK.
        if (!attempt.networkDisagreementLogged && online && snap.status == 4 && snap.reason == 2) {
            attempt.networkDisagreementLogged = true
            // DownloadManager believes the connection is down while the app's probe says otherwise.
            log("OTA_NETWORK_DISAGREES version=${attempt.update.version} attempt=${attempt.number}: " +
                "DownloadManager waits for a network while the app's probe sees the internet — shown as a dropped connection, not „Nema interneta“")
        }

        // How long nothing has arrived; counted only while waiting with zero bytes.
        if (snap.bytes == 0L && (phase == OtaPhase.PREPARING || phase == OtaPhase.WAITING_TO_RETRY)) {
            if (attempt.zeroSinceMs == null) attempt.zeroSinceMs = now
        } else {
            attempt.zeroSinceMs = null
        }
        val waitedMs = attempt.zeroSinceMs?.let { now - it } ?: 0L
        val canRestart = OtaStates.canRestartNow(phase, snap.bytes, waitedMs)
        if (canRestart && !attempt.restartOfferLogged) {
            attempt.restartOfferLogged = true
            log("OTA_RESTART_OFFERED version=${attempt.update.version} attempt=${attempt.number}: no byte for ${waitedMs / 1000}s while $phase")
        }

        // Without `from`, this applies only while the state is in flight for this attempt, so a
        // snapshot after a cancel does not overwrite CANCELLED.
        setPhase(attempt.number) { it.copy(phase = phase, bytes = snap.bytes, totalBytes = snap.totalBytes, canRestartNow = canRestart) }
    }

    private fun summarize(attempt: Attempt, outcome: String) {
        // Several paths can end one attempt, such as a cancel racing a failure. Only the first one
        // logs the summary and sets lastOutcome.
        if (attempt.summarized) return
        attempt.summarized = true
        val now = nowMs()
        // A copy is used so that time in the current phase is added to the summary without
        // changing the attempt's own totals.
        val phases = LinkedHashMap(attempt.phaseMs).also { it.merge(attempt.phase, now - attempt.phaseSinceMs) { a, b -> a + b } }
        val tookMs = now - attempt.startMs
        val finished = outcome.also { lastOutcome = it to tookMs }
        log(
            "OTA_ATTEMPT_SUMMARY version=${attempt.update.version} attempt=${attempt.number} outcome=$finished took=${tookMs / 1000}s " +
                "at=${attempt.bytes / 1024}KB/${if (attempt.totalBytes > 0) "${attempt.totalBytes / 1024}KB" else "?"} " +
                "phases=${phases.entries.joinToString(", ") { "${it.key} ${it.value / 1000}s" }} " +
                "transitions=${attempt.transitions} restartOffered=${if (attempt.restartOfferLogged) "yes" else "no"}",
        )
    }

    // ─── /health ─────────────────────────────────────────────────────────────────────────────────

    /** A snapshot of the tracked update, or null when there is none. */
    fun health(): OtaHealth? {
        // Returning null here leaves health() before `current` is read.
        val (s, attempt) = synchronized(lock) {
            val value = _state.value ?: return null
            value to current
        }
        val now = nowMs()
        val last = lastOutcome
        return OtaHealth(
            s.version,
            s.versionCode,
            s.phase.name,
            s.attempt,
            s.failure?.name,
            s.bytes / 1024,
            if (s.totalBytes > 0) s.totalBytes / 1024 else null,
            if (attempt != null && attempt.number == s.attempt && s.inFlight) (now - attempt.phaseSinceMs) / 1000 else null,
            s.canRestartNow,
            last?.first,
            last?.second?.div(1000),
        )
    }

    // ─── Internals ───────────────────────────────────────────────────────────────────────────────

    private fun setPhase(attempt: Int, from: OtaPhase? = null, to: OtaPhase? = null, failure: OtaFailure? = null) {
        setPhase(attempt, from) { s ->
            s.copy(
                phase = to ?: s.phase,
                failure = failure ?: s.failure,
            )
        }
    }

    /** Applies [transform] only while [attempt] is current and in [from] (or, without [from], in flight). */
    private fun setPhase(attempt: Int, from: OtaPhase? = null, transform: (OtaDownloadState) -> OtaDownloadState) {
        synchronized(lock) {
            val s = _state.value ?: return
            if (s.attempt != attempt) return
            if (from != null && s.phase != from) return
            if (from == null && !s.inFlight) return
            val next = transform(s)
            if (next != s) _state.value = next
        }
    }

    /** Mutable bookkeeping for one attempt. */
    internal class Attempt(val number: Int, val update: PendingUpdate, val startMs: Long) {
        /**
         * This cause is logged when the job is cancelled without one being set, for example when
         * the scope itself is cancelled.
         */
        @Volatile var cancelCause: String = "superseded"
        var phase: OtaPhase = OtaPhase.PREPARING
        @Volatile var phaseSinceMs: Long = startMs
        var bytes: Long = 0
        /**
         * -1 means the total is unknown. The summary prints "?" for any value of 0 or less.
         */
        var totalBytes: Long = -1
        var zeroSinceMs: Long? = null
        var transitions: Int = 0
        var networkDisagreementLogged: Boolean = false
        var restartOfferLogged: Boolean = false
        @Volatile var summarized: Boolean = false
        val phaseMs: LinkedHashMap<OtaPhase, Long> = linkedMapOf()
    }

    private companion object {
        const val TAG = "OtaDownload"
    }
}
