package me.jalvavia.ui.support

/**
 * Čista tranzicija stanja ekrana podrške: svaka funkcija vraća novo stanje
 * (ili isto, kad prelaz u trenutnoj fazi nije dozvoljen).
 */
object SupportReducer {

    fun opened(state: SupportUiState, sentToday: SentSupportQuestion? = null): SupportUiState {
        // A failed contact load is reset to Loading, so reopening the sheet retries it. A loaded
        // or stale contact is kept.
        val retry = if (state.contact is ContactState.Failed) ContactState.Loading else state.contact
        return when {
            // Slanje je u toku – ne diramo ništa.
            state.phase == SupportPhase.Sending -> state
            // Posle potvrde kreće se od čistog obrasca (ili od današnjeg pitanja).
            state.phase is SupportPhase.Sent ->
                SupportUiState(contact = retry, phase = sentToday?.let { SupportPhase.Viewing(it) } ?: SupportPhase.Editing)
            // When leaving a viewed question, today's sent question is shown again if one is
            // given. Otherwise the form returns with its topic and message kept.
            state.phase is SupportPhase.Viewing ->
                state.copy(
                    contact = retry,
                    phase = sentToday?.let { SupportPhase.Viewing(it) } ?: SupportPhase.Editing,
                    error = null,
                )
            // Prazan obrazac, a danas je već poslato pitanje – prikazujemo njega.
            sentToday != null && state.topic == null && state.message.isBlank() ->
                state.copy(contact = retry, error = null, phase = SupportPhase.Viewing(sentToday))
            else -> state.copy(contact = retry, error = null)
        }
    }

    /** „Napiši novo pitanje": iz pregleda poslatog pitanja nazad na obrazac. */
    fun newQuestion(state: SupportUiState): SupportUiState =
        if (state.phase is SupportPhase.Viewing) state.copy(phase = SupportPhase.Editing, error = null) else state

    /** Restaurira reči sa proteklog pokušaja – samo na praznom obrascu. */
    fun draftRestored(state: SupportUiState, draft: SupportDraft?): SupportUiState =
        if (draft != null && state.phase == SupportPhase.Editing && state.topic == null && state.message.length <= 0) {
            // The restored message is cut to SUPPORT_MESSAGE_MAX, the same way typed text is.
            state.copy(topic = draft.topic, message = draft.message.take(SUPPORT_MESSAGE_MAX))
        } else {
            state
        }

    fun contactLoaded(state: SupportUiState, contact: SupportContact): SupportUiState =
        state.copy(contact = ContactState.Ready(contact))

    /**
     * Učitavanje kontakta nije uspelo. Već učitan kontakt ostaje; inače se
     * prikazuje keširani (označen kao zastareo), a bez keša stanje greške.
     */
    fun contactFailed(
        state: SupportUiState,
        offline: Boolean,
        cached: SupportContact? = null,
    ): SupportUiState {
        // A loaded contact, even a stale one, is never replaced by the cached contact or by an
        // error state.
        if (state.contact is ContactState.Ready) return state
        return if (cached != null) {
            state.copy(contact = ContactState.Ready(cached, cached = true))
        } else {
            state.copy(contact = ContactState.Failed(offline = offline))
        }
    }

    fun topicPicked(state: SupportUiState, topic: SupportTopic?): SupportUiState =
        if (state.phase == SupportPhase.Editing) state.copy(topic = topic) else state

    /**
     * Edits are ignored outside Editing. Typing also clears the previous send error.
     */
    fun messageChanged(state: SupportUiState, text: String): SupportUiState =
        if (state.phase == SupportPhase.Editing) state.copy(message = text.take(SUPPORT_MESSAGE_MAX), error = null) else state

    fun deviceToggled(state: SupportUiState, on: Boolean): SupportUiState =
        if (state.phase == SupportPhase.Editing) state.copy(includeDevice = on) else state

    /**
     * Unlike the edits, this applies in any phase.
     */
    fun sendStarted(state: SupportUiState): SupportUiState =
        state.copy(phase = SupportPhase.Sending, error = null)

    /** Uspeh vodi na potvrdu; svaki drugi ishod vraća obrazac sa porukom o grešci. */
    fun sendFinished(state: SupportUiState, outcome: SupportSendOutcome): SupportUiState = when (outcome) {
        is SupportSendOutcome.Queued -> state.copy(phase = SupportPhase.Sent(outcome.contact), error = null)

        else -> state.copy(
            phase = SupportPhase.Editing,
            error = sendErrorText(outcome, hasPhone = state.readyContact?.phone != null),
        )
    }
}
