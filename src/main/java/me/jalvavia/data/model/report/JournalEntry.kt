/*
 * One journal entry: a string entry type and timestamp, plus invoice and deposit payloads that may
 * each be null.
 */
package me.jalvavia.data.model.report

import java.io.Serializable

data class JournalEntry(
    val entryType: String?,
    val timestamp: String?,
    val invoice: JournalInvoice?,
    val deposit: JournalDeposit?,
) : Serializable
