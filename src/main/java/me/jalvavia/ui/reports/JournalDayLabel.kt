package me.jalvavia.ui.reports

import me.jalvavia.data.model.report.JournalDailySubtotal

/**
 * Keys a day's header by its position in the list.
 */
internal object JournalDayLabel : (Int, JournalDailySubtotal) -> Any {
    /**
     * Keys depend only on position, so they shift when days are inserted.
     */
    override fun invoke(index: Int, item: JournalDailySubtotal): Any = "day-$index"
}
