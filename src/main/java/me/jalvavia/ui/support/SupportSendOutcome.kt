package me.jalvavia.ui.support

/** Šta se desilo sa slanjem pitanja podršci. */
sealed interface SupportSendOutcome {
    /**
     * This contact is the one SupportPhase.Sent shows on the confirmation.
     */
    data class Queued(val contact: SupportContact) : SupportSendOutcome

    data object Offline : SupportSendOutcome

    /** Server je odgovorio, ali odbio. */
    data class Http(val code: Int) : SupportSendOutcome

    data object Failed : SupportSendOutcome
}
