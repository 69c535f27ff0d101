package me.jalvavia.data.sync

/**
 * Read model the kartica renders directly. Built from a [PickedShutoffHint] by [shutoffCard].
 *
 * @property reason which shutoff kind ([ShutoffReason.DEBT] / [ShutoffReason.LICENSE]).
 * @property daysLeft whole calendar days (Europe/Podgorica) from today to the shutoff day; 0 = today.
 * @property dateDisplay the effective shutoff day formatted as `dd.MM.yyyy.`.
 * @property amountLine the pre-formatted amount text, trimmed; null when absent / not a DEBT card.
 * @property source which path produced the cached hint (CHECK vs HYDRATION).
 * @property debtAmount the bare formatted debt figure, trimmed; null off a DEBT card or when absent.
 * @property movedToNextRun the debt day was rolled forward to the next morning run. Always false
 *   for LICENSE cards.
 */
data class ShutoffCard(
    val reason: ShutoffReason,
    val daysLeft: Int,
    val dateDisplay: String,
    val amountLine: String?,
    val source: ShutoffHintSource,
    val debtAmount: String? = null,
    val movedToNextRun: Boolean = false,
) {
    /** Kartica urgency color: red when already/nearly here, amber while still ahead. */
    val tone: ShutoffTone get() = shutoffTone(reason, daysLeft)

    /** Semantic kartica headline; view maps it to literals. */
    val title: ShutoffTitle get() = shutoffTitle(reason, daysLeft)

    /** Semantic collapsed-line content; view maps it to the bold/suffix grammar. */
    val compactLine: ShutoffCompactLine get() = shutoffCompactLine(reason, amountLine, debtAmount)
}
