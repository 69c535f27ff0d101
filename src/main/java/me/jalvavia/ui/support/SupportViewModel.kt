package me.jalvavia.ui.support

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.remote.SupportDeviceBody
import me.jalvavia.data.remote.SupportRequestBody
import me.jalvavia.data.remote.SupportService
import me.jalvavia.util.log.FileLogger

/**
 * Podrška — the support sheet. Opening it loads the support contact from the
 * server; when that fails, the last successfully fetched copy on the device
 * stands in. Composing keeps a draft, and sending posts the question.
 */
class SupportViewModel : ViewModel() {

    /**
     * The draft is restored at construction, so a half-typed question survives the screen being
     * recreated. `home` is a getter with no backing field, so reading it here, above its
     * declaration, still reaches SupportHome.model.
     */
    private val _state = MutableStateFlow(
        SupportReducer.draftRestored(SupportUiState(), home.draft()),
    )
    val state: StateFlow<SupportUiState> = _state.asStateFlow()

    private val api: SupportService by lazy {
        JalvaViaApplication.instance.apiClient.supportService
    }

    /** The persistence seam — [SupportHome]'s model. */
    private val home: SupportHomeModel get() = SupportHome.model

    private var loadJob: Job? = null

    /**
     * The sheet just got opened: show it with the number of questions already
     * sent today ([SupportHomeModel.sentToday]), then load the contact.
     */
    fun open() {
        // The count of questions already sent today is read fresh on every open, not kept from
        // construction.
        _state.update { SupportReducer.opened(it, home.sentToday()) }
        loadContact()
    }

    /** Back onto the composer for a new question. */
    fun newQuestion() {
        _state.update { SupportReducer.newQuestion(it) }
    }

    /**
     * Retry a cached-or-failed contact call (and ONLY that).
     */
    fun retryContactIfFailed() {
        val current = _state.value.contact
        val needsRetry = current is ContactState.Failed ||
            (current is ContactState.Ready && current.cached)
        if (needsRetry) {
            // Show Loading before the call so the re-check is visible.
            if (current is ContactState.Failed) _state.update { it.copy(contact = ContactState.Loading) }
            loadContact()
        }
    }

    /** The one contact call. No-op while one is in flight. */
    fun loadContact() {
        // A second call while one is in flight is dropped, not queued. Open and retry can both
        // land here without stacking two requests.
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) { api.getContact().execute() }
                val contact = resp.body()?.data
                if (resp.isSuccessful && contact != null) {
                    val fresh = SupportContact.from(contact)
                    // Diagnostic — kind and booleans only; neither the number
                    // nor the `replyTo` address is written to the log.
                    FileLogger.i(
                        TAG,
                        "[support] contact kind=${fresh.kind} phone=${fresh.phone != null} replyTo=${fresh.replyTo != null}",
                    )
                    // A successful fetch becomes the device's copy — the last
                    // successfully fetched contact.
                    home.contactSeen(fresh)
                    _state.update { SupportReducer.contactLoaded(it, fresh) }
                } else {
                    // The server answered without a contact: the device's copy,
                    // if there is one, stands in.
                    val stored = home.cachedContact()
                    FileLogger.w(
                        TAG,
                        "[support] contact failed HTTP ${resp.code()} — " +
                            if (stored != null) "the device's copy stands in (kind=${stored.kind})"
                                else "no copy on the device",
                    )
                    // The server did answer, so this is never reported as offline, whatever the
                    // status code.
                    _state.update { SupportReducer.contactFailed(it, offline = false, cached = stored) }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Offline is decided by the exception type alone. A timeout, for example, counts
                // as not offline.
                val offline = isUnreachable(e)
                val stored = home.cachedContact()
                FileLogger.w(
                    TAG,
                    "[support] contact failed ${e.javaClass.simpleName} offline=$offline — " +
                        if (stored != null) "the device's copy stands in (kind=${stored.kind})"
                            else "no copy on the device",
                )
                _state.update {
                    // When nothing has been resolved, the device's copy stands in.
                    SupportReducer.contactFailed(it, offline, stored)
                }
            }
        }
    }

    // ── Composing ───────────────────────────────────────────────

    fun pickTopic(topic: SupportTopic?) {
        _state.update { SupportReducer.topicPicked(it, topic) }
        keepDraft()
    }

    fun editMessage(text: String) {
        _state.update { SupportReducer.messageChanged(it, text) }
        keepDraft()
    }

    /**
     * Write the draft down whenever it changes while editing, so a half-typed
     * question is not lost with the screen.
     */
    private fun keepDraft() {
        val composer = _state.value
        // Saves only in Editing, so a state change outside the composer never overwrites the
        // stored draft.
        if (composer.phase == SupportPhase.Editing) home.saveDraft(composer.topic, composer.message)
    }

    fun toggleDevice(on: Boolean) {
        _state.update { SupportReducer.deviceToggled(it, on) }
    }

    // ── Send: usluga-bound ──────────────────────────────────────

    /**
     * POST the question. **Offline never sends** — the message stays untouched
     * in Editing with the fact said out loud ([SupportSendOutcome.Offline]).
     *
     * The request carries the topic, the trimmed message and, when the merchant
     * chose it, the device line.
     */
    fun send(online: Boolean) {
        // A snapshot taken before sendStarted. The payload and questionSent both read from it, so
        // edits made while the request runs do not change what was sent or recorded.
        val s = _state.value
        if (s.phase != SupportPhase.Editing) return
        val contact = s.readyContact ?: return
        // Never sends a blank message, or to a contact that cannot receive. With no ready contact
        // at all, nothing happens either.
        if (!contact.canReceive || s.message.isBlank()) return
        if (!online) {
            // Refuse here rather than sneak the request past the user.
            FileLogger.i(TAG, "[support] send blocked: offline — the message stays in the sheet")
            _state.update { SupportReducer.sendFinished(it, SupportSendOutcome.Offline) }
            return
        }
        _state.update { SupportReducer.sendStarted(it) }
        viewModelScope.launch {
            val payload = SupportRequestBody(
                topic = (s.topic ?: SupportTopic.OTHER).wire,
                message = s.message.trim(),
                device = if (s.includeDevice) deviceBody() else null,
            )
            val outcome = try {
                val resp = withContext(Dispatchers.IO) { api.sendRequest(payload).execute() }
                val body = resp.body()?.data
                if (resp.isSuccessful && body != null) {
                    SupportSendOutcome.Queued(SupportContact.from(body))
                } else {
                    SupportSendOutcome.Http(resp.code())
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // An unreachable network reads as Offline; anything else as Failed.
                FileLogger.w(TAG, "[support] send failed ${e.javaClass.simpleName}")
                // An unreachable network maps to the same Offline outcome as the up-front refusal,
                // so the sheet treats both alike.
                if (isUnreachable(e)) SupportSendOutcome.Offline else SupportSendOutcome.Failed
            }
            if (outcome is SupportSendOutcome.Queued) {
                // Diagnostic, one line per accepted question: contact KIND,
                // topic and whether a device line went along — never the
                // question, and never a number.
                FileLogger.i(
                    TAG,
                    "[support] question queued kind=${outcome.contact.kind} topic=${payload.topic} " +
                        "device=${payload.device != null} — Početna shows it until midnight, the draft is cleared",
                )
                // The home model counts the question and clears the draft.
                home.questionSent(s.topic ?: SupportTopic.OTHER, payload.message, outcome.contact)
            } else if (outcome is SupportSendOutcome.Http) {
                FileLogger.w(TAG, "[support] question refused HTTP ${outcome.code} — the message stays in the sheet")
            } else {
                FileLogger.w(TAG, "[support] question not sent ($outcome) — the message stays in the sheet")
            }
            // Every outcome but Queued leaves the message where it was typed.
            _state.update { SupportReducer.sendFinished(it, outcome) }
        }
    }

    /**
     * The operational context the merchant may attach to the question: terminal
     * id and fiscal code, app version, device name and the Keystore device id.
     * Blank parts are left out.
     */
    private fun deviceBody(): SupportDeviceBody {
        val app = JalvaViaApplication.instance
        val session = app.sessionManager
        // Terminal 12 with fiscal code "AB12" gives "#12 · AB12". Terminal 0 with a blank code
        // gives null, not an empty string.
        val company = listOfNotNull(
            session.getTerminalId().takeIf { it > 0 }?.let { "#$it" },
            session.getTerminalFiscalCode()?.takeIf { it.isNotBlank() },
        ).joinToString(" · ").ifEmpty { null }
        // The Keystore device id; if reading it fails the id stays null and
        // the rest of the device line is still sent.
        val deviceId = runCatching { app.secureKeyStore.getDeviceId() }.getOrNull()
        // Blank parts are dropped before joining, so a missing manufacturer yields just the model
        // with no stray space.
        val deviceName = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() }
            .joinToString(" ")
        return SupportDeviceBody(
            appVersion = "3.0.6 (146)",
            terminal = company,
            deviceModel = deviceName,
            deviceId = deviceId,
        )
    }

    companion object {
        private const val TAG = "Support"

        /** True when the failure means the network or host could not be reached. */
        fun isUnreachable(e: Throwable): Boolean =
            e is UnknownHostException ||
                e is ConnectException ||
                e is NoRouteToHostException ||
                (e is IOException && (e.cause is UnknownHostException || e.cause is ConnectException))
    }
}
