package me.jalvavia.ui.support

/** Where the support sheet is: composing, sending, showing today's question, or confirming a send. */
sealed interface SupportPhase {
    data object Editing : SupportPhase

    data object Sending : SupportPhase

    /** Today's already-sent [question], read-only. */
    data class Viewing(val question: SentSupportQuestion) : SupportPhase

    /** The question was accepted; [contact] is who answers it. */
    data class Sent(val contact: SupportContact) : SupportPhase
}
