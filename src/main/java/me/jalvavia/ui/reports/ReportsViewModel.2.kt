package me.jalvavia.ui.reports

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.Terminal
import me.jalvavia.data.model.report.Cashier
import me.jalvavia.data.model.report.ReportType
import me.jalvavia.data.model.report.ReportType.*
import me.jalvavia.ui.invoices.formatDocDate
import me.jalvavia.util.searchFold
import me.jalvavia.util.searchFoldMatches

const val CASHIER_PAGE = 100
private const val CONTACT_SEARCH_PAUSE_MS = 300L
private const val CONTACT_PAGE = 100
private const val MAX_CASHIER_PAGES = 20

internal val TIME_HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Matches on the name, or on an identification number containing the folded query. */
fun matchContacts(contacts: List<Contact>, query: String): List<Contact> {
    // A query that is blank after trimming and folding matches every contact. The identification
    // number is compared against the folded query.
    val q = searchFold(query.trim())
    if (q.isEmpty()) return contacts
    return contacts.filter {
        searchFoldMatches(it.name, query) ||
            it.identificationNumber?.let { id -> searchFold(id) }?.contains(q) == true
    }
}

fun matchCashiers(cashiers: List<Cashier>, query: String): List<Cashier> {
    if (searchFold(query.trim()).isEmpty()) return cashiers
    return cashiers.filter { searchFoldMatches(it.displayName, query) }
}

fun mergeContacts(listed: List<Contact>, page: List<Contact>): List<Contact> =
    mergeById(listed, page) { it.id }

fun mergeCashiers(listed: List<Cashier>, page: List<Cashier>): List<Cashier> =
    mergeById(listed, page) { it.id }

/**
 * Pages still to fetch after the first one, capped at [MAX_CASHIER_PAGES]; empty when the
 * total is unknown or everything is already listed.
 */
fun remainingCashierPages(listed: Int, total: Int?): IntRange =
    when {
        // Ceiling division gives the page count. A total of 250 gives (250 + 99) / 100 = 3, so
        // pages 2..3 are fetched. A total of 100 or less gives the empty range 2..1.
        total != null && listed < total ->
            2..minOf((total + CASHIER_PAGE - 1) / CASHIER_PAGE, MAX_CASHIER_PAGES)
        else -> IntRange.EMPTY
    }

/** Page order kept; listed entries whose id the page lacks are appended. */
private fun <T> mergeById(listed: List<T>, page: List<T>, id: (T) -> Int?): List<T> {
    // A listed entry survives only when the page lacks its id, so the page's copy replaces the
    // older one.
    val got = page.mapTo(HashSet(), id)
    return page + listed.filter { id(it) !in got }
}

/** The only terminal, or else the session's terminal when there is one. */
fun defaultTerminalId(terminals: List<Terminal>, sessionTerminalId: Int): Int? =
    when (terminals.size) {
        // A single terminal wins even over a different session terminal. A session id of zero or
        // less means there is none.
        1 -> terminals.first().id
        else -> sessionTerminalId.takeIf { it > 0 }
    }

fun ReportsUiState.terminalFill(): TerminalFill =
    when {
        // The operator's own choice outranks a shown or loading result.
        terminalChosen -> TerminalFill.OPERATOR_CHOSE
        reportData != null || isLoading -> TerminalFill.RESULT_SHOWN
        else -> TerminalFill.APPLY
    }

/** The default terminal is applied only while nothing was chosen or shown yet. */
fun ReportsUiState.withTerminals(terminals: List<Terminal>, sessionTerminalId: Int): ReportsUiState =
    copy(terminals = terminals).withSelectedTerminal(
        if (terminalFill() == TerminalFill.APPLY) {
            defaultTerminalId(terminals, sessionTerminalId)
        } else {
            selectedTerminalId
        },
        sessionTerminalId,
    )

/**
 * Once the session terminal has been selected, this flag stays true.
 */
fun ReportsUiState.withSelectedTerminal(terminalId: Int?, sessionTerminalId: Int): ReportsUiState =
    copy(
        selectedTerminalId = terminalId,
        deviceTerminalWasSelected = deviceTerminalWasSelected ||
            (sessionTerminalId > 0 && terminalId == sessionTerminalId),
    )

fun ReportType.opensOnResult(): Boolean = this == BALANCE_SNAPSHOT

fun ReportsUiState.terminalOnOpening(reportType: ReportType, sessionTerminalId: Int): Int? =
    when {
        // Without an operator choice, opening a report re-applies the default whenever terminals
        // are known or the report opens straight on its result.
        terminalChosen -> selectedTerminalId
        terminals.isNotEmpty() || reportType.opensOnResult() ->
            defaultTerminalId(terminals, sessionTerminalId)
        else -> selectedTerminalId
    }

fun ReportType.takesTerminal(): Boolean = when (this) {
    CUSTOMER_TURNOVER, EMPLOYEE_TURNOVER, SALES_BY_PRODUCTS_BY_CASHIER -> false
    else -> true
}

fun validateReportParams(state: ReportsUiState, reportType: ReportType): ParamError? {
    val startDate = state.startDate
    val endDate = state.endDate
    // Checks run in order and only the first failure is reported.
    return when {
        reportType == BALANCE_SNAPSHOT -> null
        reportType == DAILY -> if (state.singleDate == null) ParamError(ReportParam.DATE, "Izaberite datum") else null
        startDate == null || endDate == null -> ParamError(ReportParam.PERIOD, "Izaberite period")
        // Dates are checked before times. On different days, an end time earlier than the start
        // time is allowed.
        startDate.isAfter(endDate) ->
            ParamError(ReportParam.PERIOD, "Početni datum mora biti prije krajnjeg")
        // On a single day the end time must come after the start time.
        reportType.supportsTimeWindow() && state.exactTimeEnabled &&
            startDate == endDate && !state.endTime.isAfter(state.startTime) ->
            ParamError(ReportParam.TIME, "Vrijeme završetka mora biti poslije vremena početka.")
        reportType == CUSTOMER_TURNOVER && state.selectedContactId == null ->
            ParamError(ReportParam.CONTACT, "Kupac je obavezan")
        else -> null
    }
}

internal fun ReportsUiState.paramsKey(): List<Any?> = listOf(
    selectedTerminalId,
    selectedContactId,
    selectedUserId,
    singleDate,
    startDate,
    endDate,
    exactTimeEnabled,
    startTime,
    endTime,
)

/** Within one year the start date is shown without its year. */
fun periodLabel(start: LocalDate?, end: LocalDate?): String? = when {
    start != null && end != null ->
        when {
            start == end -> formatDocDate(start)
            // Within one year the start is shown as dd.MM. only, followed by the full end date.
            start.year == end.year ->
                "${start.format(DateTimeFormatter.ofPattern("dd.MM."))} – ${formatDocDate(end)}"
            else -> "${formatDocDate(start)} – ${formatDocDate(end)}"
        }
    else -> (start ?: end)?.let(::formatDocDate)
}

/** Weeks start on Monday; all ranges are inclusive. */
fun DatePreset.rangeFor(today: LocalDate): Pair<LocalDate, LocalDate> = when (this) {
    DatePreset.TODAY -> today to today
    DatePreset.YESTERDAY -> today.minusDays(1).let { it to it }
    // Monday has value 1. On a Wednesday this subtracts 2 days, landing on Monday.
    DatePreset.THIS_WEEK -> today.minusDays(today.dayOfWeek.value - 1L) to today
    // This goes back a further 7 days to the previous Monday, and the range ends 6 days later on
    // Sunday.
    DatePreset.LAST_WEEK -> today.minusDays(today.dayOfWeek.value - 1L + 7L).let { it to it.plusDays(6) }
    DatePreset.THIS_MONTH -> today.withDayOfMonth(1) to today
    DatePreset.LAST_MONTH ->
        today.minusMonths(1).withDayOfMonth(1)
            .let { it to today.withDayOfMonth(1).minusDays(1) }
}

fun ReportType.supportsTimeWindow(): Boolean = when (this) {
    EMPLOYEE_TURNOVER, SALES_BY_PRODUCTS_BY_CASHIER -> true
    PERIODIC, SALES_BY_PRODUCTS, ELECTRONIC_JOURNAL, OFFLINE_JOURNAL,
    CORRECTIVE_JOURNAL -> true
    else -> false
}

/** A window covering the whole day counts as no window. */
fun ReportsUiState.usesTimeWindow(reportType: ReportType): Boolean =
    reportType.supportsTimeWindow() &&
        exactTimeEnabled &&
        (startTime != LocalTime.MIN || endTime != LocalTime.of(23, 59))

/** Rows the window cannot place are kept and counted as excluded. */
internal fun <T> cutToWindow(
    rows: List<T>, window: ReportTimeWindow?, timestampOf: (T) -> String?,
): WindowCut<T> {
    var unplaced = 0
    if (window == null) return WindowCut(rows, 0)
    val kept = rows.filter { row ->
        timestampOf(row)?.let(window::contains) ?: run {
            unplaced++
            true
        }
    }
    return WindowCut(kept, unplaced)
}

internal fun ReportType.requiresDateRange(): Boolean = when (this) {
    PERIODIC, CORRECTIVE_JOURNAL,
    OFFLINE_JOURNAL, ELECTRONIC_JOURNAL,
    SALES_BY_PRODUCTS, CUSTOMER_TURNOVER,
    SALES_BY_PRODUCTS_BY_CASHIER, EMPLOYEE_TURNOVER -> true
    else -> false
}
