package me.jalvavia.ui.support

/** A support question that has been sent. */
data class SentSupportQuestion(
    val atMillis: Long,
    val topic: SupportTopic,
    val message: String,
    val kind: SupportRecipientKind,
    /** The recipient's name (may be null). */
    val name: String?,
)
