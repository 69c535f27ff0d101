/*
 * Holds the whole state of the reports screen as one immutable value: loading and error status,
 * the terminal, contact and cashier lists with their totals and paging or search flags, the form's
 * chosen report type, terminal, contact, user, dates and times, and the loaded report along with
 * its print and PDF preview status.
 */
package me.jalvavia.ui.reports

import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.Terminal
import me.jalvavia.data.model.report.Cashier
import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportType

/**
 * Every field has a default, so ReportsUiState() is an empty form with nothing selected, no dates,
 * exact time off, a time window from 00:00 to 23:59 and no result. Updates are made by copying
 * with changed fields.
 */
data class ReportsUiState(
    val isLoading: Boolean = false,
    val error: String? = null,

    val terminals: List<Terminal> = emptyList(),
    val contacts: List<Contact> = emptyList(),
    val cashiers: List<Cashier> = emptyList(),

    val contactsTotal: Int? = null,

    val contactResults: List<Contact>? = null,
    val contactResultsTotal: Int? = null,
    val contactSearching: Boolean = false,

    val cashiersTotal: Int? = null,
    val cashiersLoadingMore: Boolean = false,

    val paramError: ParamError? = null,

    val selectedReportType: ReportType? = null,

    val selectedTerminalId: Int? = null,
    val terminalChosen: Boolean = false,
    val deviceTerminalWasSelected: Boolean = false,

    val selectedContactId: Int? = null,
    val selectedUserId: Int? = null,

    val singleDate: LocalDate? = null,
    val startDate: LocalDate? = null,
    val endDate: LocalDate? = null,
    val exactTimeEnabled: Boolean = false,
    val startTime: LocalTime = LocalTime.MIN,
    val endTime: LocalTime = LocalTime.of(23, 59),

    val reportData: ReportData? = null,
    /** True when the form card is collapsed. */
    val formFolded: Boolean = false,
    val resultSummary: String? = null,
    /** True when the shown result covers all terminals. */
    val resultAllTerminals: Boolean = false,
    val isPrinting: Boolean = false,
    val printSuccess: Boolean = false,
    val printFailure: ReportPrintFailure? = null,
    val isGeneratingPdf: Boolean = false,
    val previewPdfFile: File? = null,
    val showPdfPreview: Boolean = false,
)
