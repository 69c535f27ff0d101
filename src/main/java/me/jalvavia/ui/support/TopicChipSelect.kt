package me.jalvavia.ui.support

/** Klik na već izabranu temu poništava izbor. */
internal class TopicChipSelect(
    val onSelect: (SupportTopic?) -> Unit,
    val on: Boolean,
    val topic: SupportTopic,
) : () -> Unit {
    /**
     * on means this chip is selected, and passing null clears the topic.
     */
    override fun invoke() = onSelect(if (on) null else topic)
}
