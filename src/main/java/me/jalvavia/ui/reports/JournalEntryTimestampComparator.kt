/*
 * Orders journal entries by timestamp ascending via compareValues, which ranks null lowest.
 */
package me.jalvavia.ui.reports

import java.util.Comparator

import me.jalvavia.data.model.report.JournalEntry

class JournalEntryTimestampComparator : Comparator<JournalEntry> {
    override fun compare(o1: JournalEntry, o2: JournalEntry): Int =
        compareValues(o1.timestamp, o2.timestamp)
}
