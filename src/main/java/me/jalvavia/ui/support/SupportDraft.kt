package me.jalvavia.ui.support

/**
 * A not-yet-sent support question: the chosen topic (if any) and the typed message text.
 */
data class SupportDraft(val topic: SupportTopic?, val message: String) {
    /** True when there is nothing worth keeping (no topic and blank text). */
    val isEmpty: Boolean get() = topic == null && message.isBlank()
}
