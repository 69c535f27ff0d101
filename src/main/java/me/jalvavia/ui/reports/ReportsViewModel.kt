package me.jalvavia.ui.reports

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.jalvavia.JalvaViaApplication
import me.jalvavia.R
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.Terminal
import me.jalvavia.data.model.report.BusinessUnitInfo
import me.jalvavia.data.model.report.Cashier
import me.jalvavia.data.model.report.CompanyInfo
import me.jalvavia.data.model.report.JournalDeposit
import me.jalvavia.data.model.report.JournalEntry
import me.jalvavia.data.model.report.JournalInvoice
import me.jalvavia.data.model.report.JournalLineItem
import me.jalvavia.data.model.report.JournalSummary
import me.jalvavia.data.model.report.OperatorInfo
import me.jalvavia.data.model.report.PaymentBreakdown
import me.jalvavia.data.model.report.PaymentBreakdownEntry
import me.jalvavia.data.model.report.PosTerminalInfo
import me.jalvavia.data.model.report.ReportData
import me.jalvavia.data.model.report.ReportPeriod
import me.jalvavia.data.model.report.ReportType
import me.jalvavia.ui.invoices.formatDocDate
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.ReportPdfGenerator
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.pdf.PdfStorageCleaner
import me.jalvavia.util.printer.EscPosReportPrinter
import me.jalvavia.util.printer.PrinterResult
import me.jalvavia.data.model.report.ReportType.*
import me.jalvavia.util.searchFold
import me.jalvavia.util.searchFoldMatches
import retrofit2.awaitResponse

private const val TAG = "ReportsViewModel"

/** A report with no section filled in; the reports built on the device fill theirs in by copy. */
private val NO_REPORT = ReportData(
    null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
)

/**
 * ViewModel for Financial Reports screen.
 */
class ReportsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Dropdown data seeded from the offline store.
     */
    internal data class CachedDropdowns(
        val terminals: List<Terminal>,
        val contacts: List<Contact>,
        val cashiers: List<Cashier>
    )

    internal val invoiceService = JalvaViaApplication.instance.apiClient.invoiceService

    internal val authService = JalvaViaApplication.instance.apiClient.authService

    /**
     * Session manager for current operator info and company information
     */
    private val sessionManager = JalvaViaApplication.instance.sessionManager

    /**
     * Settings manager for the app zone ID and print settings
     */
    internal val settingsManager = JalvaViaApplication.instance.settingsManager

    internal val _uiState = MutableStateFlow(ReportsUiState())
    val uiState: StateFlow<ReportsUiState> = _uiState.asStateFlow()

    /**
     * The session's own terminal — when set, reports default to it. 0 = unknown.
     */
    val deviceTerminalId: Int get() = sessionManager.getTerminalId()

    /**
     * The report currently on screen, or whose request is in flight, as a growing
     * counter. A response only earns its place on the screen while it is still this
     * report's: the operator may leave the report mid-request and open another one,
     * and the old answer must not land on top.
     */
    private var requestSeq = 0

    /**
     * The job loading the remaining cashier pages; only one runs at a time.
     */
    private var cashierRestJob: Job? = null

    /**
     * Debounces the Kupac picker's live search. Typing cancels the previous round,
     * so one query goes out per pause — the keystrokes between are never fetched.
     */
    private var contactSearchJob: Job? = null

    /**
     * The unlisted terminal id that has already been announced this screen. Lets the
     * log announce the condition once when it appears instead of on every re-emission
     * of the same state. null = nothing unlisted is waiting.
     */
    private var unlistedTerminalLogged: Int? = null

    /**
     * Whether the this-device-row notice has been announced this screen; it is
     * logged once.
     */
    private var deviceRowKeptLogged = false

    init {
        loadDropdownData()
    }

    /**
     * Load dropdown data: seeds the pickers from the offline cache when offline mode
     * is on, then asks the server for terminals, contacts and cashiers in turn.
     * A failed request keeps what is already shown.
     */
    private fun loadDropdownData() {
        // The three requests run one after another in a single coroutine. A slow terminals call
        // delays contacts and cashiers by up to the full timeout, which is 5 000 ms offline and 30
        // 000 ms online.
        viewModelScope.launch {
            val isOffline = JalvaViaApplication.instance.terminalConfigStore.isOfflineModeEnabled

            // Publish the data already on hand before it is asked for again.
            if (isOffline) {
                val cached = withContext(Dispatchers.IO) { loadDropdownsFromCache() }
                if (cached != null) {
                    _uiState.value = _uiState.value.copy(
                        contacts = cached.contacts,
                        cashiers = cached.cashiers
                    )
                    receiveTerminals(cached.terminals, "offline cache")
                }
            }

            // A shorter wait while offline mode is on.
            val timeoutSeconds = if (isOffline) 5L else 30L

            val serverTerminals = try {
                withContext(Dispatchers.IO) {
                    withTimeout(timeoutSeconds * 1_000L) {
                        invoiceService.getTerminals().body()?.data
                    }
                }
            } catch (e: Exception) {
                FileLogger.w(TAG, "Terminals API failed (using cache): ${e.message}")
                null
            }
            // A null or empty server list keeps whatever the cache published.
            if (!serverTerminals.isNullOrEmpty()) {
                receiveTerminals(serverTerminals, "server")
            }

            val paged = try {
                withContext(Dispatchers.IO) {
                    withTimeout(timeoutSeconds * 1_000L) {
                        invoiceService.getContacts().awaitResponse().body()?.data
                    }
                }
            } catch (e: Exception) {
                FileLogger.w(TAG, "Contacts API failed (using cache): ${e.message}")
                null
            }
            val contacts = paged?.data ?: emptyList()
            // An empty page leaves both the list and contactsTotal untouched.
            if (contacts.isNotEmpty()) {
                // What the picker already offers is kept: a merge never lets a fetch
                // undo the cache.
                val listedContacts = _uiState.value.contacts
                val mergedContacts = mergeContacts(listedContacts, contacts)
                if (listedContacts.size > contacts.size) {
                    FileLogger.i(TAG, "Contacts: page of ${contacts.size} merged " +
                        "into ${listedContacts.size} listed, " +
                        "${mergedContacts.size} in the Kupac picker")
                }
                _uiState.value = _uiState.value.copy(
                    contacts = mergedContacts,
                    contactsTotal = paged?.pagination?.total
                )
            }

            val response = try {
                withContext(Dispatchers.IO) {
                    withTimeout(timeoutSeconds * 1_000L) {
                        authService.getCompanyCashiers().body()?.data
                    }
                }
            } catch (e: Exception) {
                FileLogger.w(TAG, "Cashiers API failed (using cache): ${e.message}")
                null
            }
            val cashiers = response?.data
            // An empty or failed response leaves both the cashiers and cashiersTotal as they were.
            if (!cashiers.isNullOrEmpty()) {
                val listedCashiers = _uiState.value.cashiers
                val merged = mergeCashiers(listedCashiers, cashiers)
                if (listedCashiers.size > cashiers.size) {
                    FileLogger.i(TAG, "Cashiers: page of ${cashiers.size} merged " +
                        "into ${listedCashiers.size} listed, " +
                        "${merged.size} in the Zaposleni picker")
                }
                _uiState.value = _uiState.value.copy(
                    cashiers = merged,
                    cashiersTotal = response.pagination?.total
                )
            }
        }
    }

    /**
     * Loads the rest of the cashier roster, page by page, and merges it into the
     * list the picker shows. Does nothing when no page is left or a load already runs.
     */
    fun loadRemainingCashiers() {
        val current = _uiState.value
        val remaining = remainingCashierPages(current.cashiers.size, current.cashiersTotal)
        // Nothing starts while a previous load is still active, so at most one job requests pages
        // at a time.
        if (remaining.isEmpty() || cashierRestJob?.isActive == true) return
        _uiState.value = current.copy(cashiersLoadingMore = true)
        cashierRestJob = viewModelScope.launch { loadRemainingCashiersPages(remaining) }
    }

    /**
     * Shows a freshly-read terminal list, lets the Terminal field take its default
     * where it may, and announces a selected terminal that is not listed.
     */
    private fun receiveTerminals(terminals: List<Terminal>, source: String) {
        val before = _uiState.value
        // The fill decision is taken from the state before the new list is applied, and
        // withTerminals then receives the new list. Swapping the two lines would judge the fill
        // against the new list.
        val filled = before.terminalFill()
        _uiState.value = before.withTerminals(terminals, sessionManager.getTerminalId())
        val how = when (filled) {
            TerminalFill.APPLY -> "the Terminal field takes its default"
            TerminalFill.OPERATOR_CHOSE -> "the operator's pick kept"
            TerminalFill.RESULT_SHOWN ->
                "the field kept as the shown result was asked, the default waits for the next report"
        }
        FileLogger.i(TAG, "Terminals: ${terminals.size} from the $source, $how")
        noteUnlistedTerminal()
    }

    /**
     * Announces once a selected terminal that is not among the listed ones; it is
     * kept for the report and shown by number.
     */
    private fun noteUnlistedTerminal() {
        val current = _uiState.value
        val id = current.unlistedTerminalId()
        // The same unlisted id as last time logs nothing. A null id is still recorded, so the same
        // terminal going unlisted again later is announced again.
        if (id == unlistedTerminalLogged) return
        unlistedTerminalLogged = id
        id ?: return
        val which = if (id == sessionManager.getTerminalId()) "this device's terminal"
                    else "a terminal chosen before the list changed"
        if (current.terminals.isEmpty()) FileLogger.i(TAG,
            "Terminal field: no terminal listed, $which kept for the report and shown by number")
        else FileLogger.i(TAG,
            "Terminal field: $which is not among the ${current.terminals.size} " +
            "listed, kept for the report and shown by number")
    }

    /**
     * Load dropdown data from the offline data store (offline fallback).
     */
    internal fun loadDropdownsFromCache(): CachedDropdowns? {
        val dropdowns = try {
            val companyData = JalvaViaApplication.instance.offlineDataStore.getSessionMe()
            val sessionTerminal = companyData?.terminal
            // The session store's selected terminal only adds its details when it is
            // the session's terminal.
            val me = sessionManager.getSelectedTerminal()
                ?.takeIf { it.id == sessionTerminal?.id }
            val terminals = if (sessionTerminal != null) {
                listOf(
                    Terminal(
                        id = sessionTerminal.id,
                        fiscalCode = sessionTerminal.fiscalCode,
                        platformType = me?.platformType,
                        isMainTerminal = sessionTerminal.isMainTerminal ?: me?.isMainTerminal,
                        isFlyTerminal = me?.isFlyTerminal,
                        isKitchenTerminal = me?.isKitchenTerminal,
                        warehouse = sessionTerminal.warehouse?.let { wh ->
                            Terminal.Warehouse(
                                id = wh.id, name = wh.name,
                                businessUnit = wh.businessUnit?.let { bu ->
                                    Terminal.BusinessUnit(
                                        id = bu.id, name = bu.name
                                    )
                                }
                            )
                        },
                        isActive = true
                    )
                )
            } else emptyList()

            val contacts = JalvaViaApplication.instance.offlineDataStore.getContacts().map { c ->
                Contact(
                    id = c.id,
                    identificationNumber = c.identificationNumber,
                    name = c.name,
                    street = c.address?.streetAndNumber,
                    city = c.city,
                    postalCode = c.postalCode,
                    country = c.country,
                    phone = c.phone,
                    email = c.email
                )
            }

            val cashiers = JalvaViaApplication.instance.offlineDataStore.getUsers().map { u ->
                Cashier(u.id, null, u.firstName, u.lastName)
            }
            CachedDropdowns(terminals, contacts, cashiers)
        } catch (e: Exception) {
            FileLogger.w(TAG, "Failed to seed dropdowns from cache: ${e.message}")
            null
        }

        return dropdowns
    }

    /**
     * Select a report type: resets the previous result and seeds the parameters.
     */
    fun selectReportType(reportType: ReportType) {
        // Dates are taken in the app zone, not the device zone, so "today" matches the server's
        // fiscal day.
        val today = LocalDateTime.now(settingsManager.appZoneId).toLocalDate()
        val defaultRange = DatePreset.THIS_WEEK.rangeFor(today)
        // A new ask, whatever happens to the one in flight: its answer has nowhere to go.
        requestSeq++
        val current = _uiState.value
        val openingTerminalId = current.terminalOnOpening(reportType, sessionManager.getTerminalId())
        if (openingTerminalId != current.selectedTerminalId) {
            FileLogger.i(TAG,
                if (current.terminals.isEmpty())
                    "Terminal default applied on opening ${reportType.apiValue}, before any terminal list arrived"
                else
                    "Terminal default applied on opening ${reportType.apiValue}, held back while a result was shown"
            )
        }
        _uiState.value = _uiState.value.withSelectedTerminal(openingTerminalId, sessionManager.getTerminalId()).copy(
            isLoading = false,
            error = null,
            paramError = null,
            selectedReportType = reportType,
            singleDate = if (reportType == ReportType.DAILY) today.minusDays(1) else _uiState.value.singleDate,
            startDate = if (reportType.requiresDateRange() && _uiState.value.startDate == null) defaultRange.first else _uiState.value.startDate,
            endDate = if (reportType.requiresDateRange() && _uiState.value.endDate == null) defaultRange.second else _uiState.value.endDate,
            reportData = null,
            formFolded = false,
            resultSummary = null,
            printFailure = null
        )
        noteUnlistedTerminal()
        // Report types that open on their result send the request at once, with the terminal just
        // seeded.
        if (reportType.opensOnResult()) {
            val seeded = _uiState.value
            val terminal = when {
                seeded.selectedTerminalId == null && seeded.terminalChosen -> "all terminals, the operator's pick"
                seeded.selectedTerminalId == null -> "no terminal, the session has none"
                seeded.selectedTerminalId != sessionManager.getTerminalId() ->
                    if (seeded.terminalChosen) "the terminal the operator picked" else "the only terminal listed"
                else -> "this device's terminal"
            }
            FileLogger.i(TAG, "Opened ${reportType.apiValue} straight on its result, asked for $terminal")
            generateReport()
        }
    }

    /**
     * Close the report and return to the report list.
     */
    fun closeReport() {
        requestSeq++
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = null,
            paramError = null,
            selectedReportType = null,
            reportData = null,
            formFolded = false,
            resultSummary = null,
            printFailure = null
        )
    }

    /**
     * Go back to parameters screen from report result.
     */
    fun editParameters() {
        // requestSeq is not bumped here, so a request still loading still writes its result.
        _uiState.value = _uiState.value.copy(formFolded = false)
    }

    /**
     * Apply a parameter change. The validation error is cleared, and if the change
     * touches a field the report depends on (its [paramsKey] differs) while a result
     * is on screen, the result is dropped so the operator is never shown data that no
     * longer matches the selection.
     */
    private fun updateParams(change: (ReportsUiState) -> ReportsUiState) {
        val current = _uiState.value
        val updated = change(current).copy(paramError = null)
        // The result is dropped only when it exists and a field in paramsKey changed. Edits that
        // paramsKey ignores keep the shown result.
        _uiState.value = if (updated.paramsKey() != current.paramsKey() && updated.reportData != null) {
            updated.copy(
                reportData = null,
                formFolded = false,
                resultSummary = null
            )
        } else {
            updated
        }
    }

    /**
     * Select terminal. null = "All".
     */
    fun selectTerminal(terminalId: Int?) {
        val current = _uiState.value
        val me = sessionManager.getTerminalId()
        updateParams { it.withSelectedTerminal(terminalId, me).copy(terminalChosen = true) }
        // The notice is steady, so it is announced once per screen.
        val deviceUnlisted = me > 0 && current.terminals.isNotEmpty() &&
            current.terminals.none { it.id == me }
        if (!deviceRowKeptLogged && deviceUnlisted && current.selectedTerminalId == me
            && (terminalId == null || terminalId != me)
        ) {
            deviceRowKeptLogged = true
            FileLogger.i(TAG, "Terminal sheet: this device's terminal is not among the " +
                "${current.terminals.size} listed, kept offered after the operator picked " +
                "away from it")
        }
    }

    /**
     * Select contact. null = "All".
     */
    fun selectContact(contactId: Int?) {
        updateParams { it.copy(selectedContactId = contactId) }
    }

    /**
     * Adds a contact the picker found but does not yet list, and selects it.
     */
    fun pickContact(contact: Contact) {
        updateParams {
            it.copy(
                contacts = mergeContacts(it.contacts, listOf(contact)),
                selectedContactId = contact.id
            )
        }
    }

    /**
     * Searches the company's contacts server-side and overlays the hits on the
     * loaded contacts' matches. A blank query clears the search; a failed search
     * keeps the loaded contacts' matches. The server is only asked when the loaded
     * contacts do not cover the company's total.
     */
    fun searchContacts(query: String) {
        contactSearchJob?.cancel()
        val current = _uiState.value
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            _uiState.value = current.copy(
                contactResults = null,
                contactResultsTotal = null,
                contactSearching = false
            )
            return
        }
        // The server is asked only when the company has more contacts than are loaded. A null
        // total counts as 0, so without a total no server search runs. Example: total 250 with 100
        // loaded goes to the server; total 100 with 100 loaded stays local.
        val beyondPage = (current.contactsTotal ?: 0) > current.contacts.size
        // A preview from the loaded contacts while the server answers.
        _uiState.value = current.copy(
            contactResults = matchContacts(current.contacts, trimmed),
            contactResultsTotal = null,
            contactSearching = beyondPage
        )
        if (!beyondPage) return
        contactSearchJob = viewModelScope.launch {
            // This is the debounce. A keystroke within 300 ms cancels this job while it is still
            // in delay, so only the last query of a pause reaches the server.
            delay(CONTACT_SEARCH_PAUSE_MS)
            try {
                val response = withContext(Dispatchers.IO) {
                    invoiceService.getContacts(search = trimmed).execute()
                }
                val found = response.body()?.data?.data
                if (response.isSuccessful && found != null) {
                    // The loaded matches ride along so no listed contact is taken away.
                    _uiState.value = _uiState.value.copy(
                        contactResults = (found + matchContacts(_uiState.value.contacts, trimmed))
                            .distinctBy { it.id },
                        contactResultsTotal = response.body()?.data?.pagination?.total,
                        contactSearching = false
                    )
                } else {
                    FileLogger.w(TAG, "Contact search: HTTP ${response.code()}, " +
                        "the picker keeps the loaded contacts' matches")
                    _uiState.value = _uiState.value.copy(contactSearching = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FileLogger.w(TAG, "Contact search failed (${e.javaClass.simpleName}), " +
                    "the picker keeps the loaded contacts' matches")
                _uiState.value = _uiState.value.copy(contactSearching = false)
            }
        }
    }

    /**
     * Select cashier. null = "All".
     */
    fun selectCashier(userId: Int?) {
        updateParams { it.copy(selectedUserId = userId) }
    }

    /**
     * Select single date (daily report).
     */
    fun selectSingleDate(date: LocalDate) {
        updateParams { it.copy(singleDate = date) }
    }

    /**
     * Select one calendar date range for the report.
     */
    fun selectDateRange(startDate: LocalDate, endDate: LocalDate) {
        updateParams { it.copy(startDate = startDate, endDate = endDate) }
    }

    /**
     * Quick-select a date range based on a preset.
     */
    fun setDatePreset(preset: DatePreset) {
        val today = LocalDateTime.now(settingsManager.appZoneId).toLocalDate()
        val (start, end) = preset.rangeFor(today)
        updateParams { it.copy(startDate = start, endDate = end) }
    }

    /**
     * The preset, if any, whose range today is exactly the selected one.
     */
    fun activeDatePreset(): DatePreset? {
        val start = _uiState.value.startDate ?: return null
        val end = _uiState.value.endDate ?: return null
        val today = LocalDateTime.now(settingsManager.appZoneId).toLocalDate()
        // This is an exact match of both ends against each preset's range for today. A range that
        // was a preset yesterday no longer matches.
        return DatePreset.entries.firstOrNull { it.rangeFor(today) == (start to end) }
    }

    /**
     * Enable or disable exact start and end times.
     */
    fun setExactTimeEnabled(enabled: Boolean) {
        updateParams { it.copy(exactTimeEnabled = enabled) }
    }

    fun selectStartTime(time: LocalTime) {
        updateParams { it.copy(startTime = time) }
    }

    fun selectEndTime(time: LocalTime) {
        updateParams { it.copy(endTime = time) }
    }

    /**
     * Generate the report. Parameters are validated first; in offline mode a failed
     * request falls back to a report built from local data where one can be.
     */
    fun generateReport() {
        val base = _uiState.value
        val reportType = base.selectedReportType ?: return

        // Validate
        validateInputs(reportType)?.let { error ->
            FileLogger.i(TAG, "generateReport: ${reportType.apiValue} not sent, ${error.param} missing")
            // A validation failure returns before requestSeq is bumped. A request already in
            // flight is therefore not made stale by a failed attempt.
            _uiState.value = base.copy(error = null, paramError = error)
            return
        }

        // Balance snapshot is asked as of today
        val uiState = if (reportType == ReportType.BALANCE_SNAPSHOT) {
            // Today's date goes into the request and the waiting label only. The state stored
            // below is built from base, so the stored end date is left as it is.
            base.copy(endDate = LocalDateTime.now(settingsManager.appZoneId).toLocalDate())
        } else {
            base
        }

        // The counter is bumped before the launch, so this request's number is fixed now. Any
        // later selectReportType, closeReport or generateReport bumps it again, and then this
        // request's answer is dropped by isStale.
        val asked = ++requestSeq
        viewModelScope.launch {
            // The loading state is built from base, not uiState. For a balance snapshot the stored
            // end date is not overwritten with today.
            _uiState.value = base.copy(
                isLoading = true,
                error = null,
                paramError = null,
                reportData = null,
                formFolded = true,
                // What was asked for, shown while the answer is on the way.
                resultSummary = summarize(uiState, reportType),
                // A terminal-bound report asked for all terminals.
                resultAllTerminals = reportType.takesTerminal() && uiState.selectedTerminalId == null
            )

            try {
                val timeWindow = uiState.usesTimeWindow(reportType)
                val fromDate = if (reportType.requiresDateRange()) {
                    uiState.startDate?.let { date ->
                        if (timeWindow) date.format(DateTimeFormatter.ISO_DATE) + "T" +
                            uiState.startTime.format(TIME_HHMM) + ":00"
                        else date.format(DateTimeFormatter.ISO_DATE)
                    }
                } else null
                // A balance snapshot sends only toDate and no fromDate.
                val toDate = if (reportType.requiresDateRange() || reportType == ReportType.BALANCE_SNAPSHOT) {
                    uiState.endDate?.let { date ->
                        if (timeWindow) date.format(DateTimeFormatter.ISO_DATE) + "T" +
                            uiState.endTime.format(TIME_HHMM) + ":00"
                        else date.format(DateTimeFormatter.ISO_DATE)
                    }
                } else null

                val response = withContext(Dispatchers.IO) {
                    invoiceService.getReport(
                        reportType = reportType.apiValue,
                        startDate = fromDate,
                        endDate = toDate,
                        date = uiState.singleDate?.format(DateTimeFormatter.ISO_DATE),
                        posTerminalId = uiState.selectedTerminalId,
                        contactId = uiState.selectedContactId,
                        userId = uiState.selectedUserId
                    ).execute()
                }

                val rawReport = response.body()?.data
                if (response.isSuccessful && rawReport != null) {
                    val operatorInfo = getCurrentOperatorInfo()
                    // Backend data takes priority; the cached company fills in when it is missing.
                    val company = rawReport.company ?: getCompanyInfoFromSession()

                    // A terminal without a fiscal code is replaced by the listed one
                    // the report was asked for, when that one has a code.
                    val listedTerminal = uiState.selectedTerminalId?.let { id ->
                        uiState.terminals.firstOrNull { it.id == id }
                    }
                    // The fallback order is: the server's terminal if it has a fiscal code, then
                    // the listed terminal that was asked for if it has one, and last the server's
                    // terminal as it is, which may be null or have no code.
                    val posTerminal = rawReport.posTerminal?.takeIf { !it.fiscalCode.isNullOrBlank() }
                        ?: listedTerminal?.takeIf { !it.fiscalCode.isNullOrBlank() }
                            ?.let { PosTerminalInfo(it.id, it.fiscalCode) }
                        ?: rawReport.posTerminal

                    val enrichedReport = rawReport.copy(
                        generatedAt = rawReport.generatedAt ?: Instant.now().toString(),
                        operator = operatorInfo,
                        company = company,
                        posTerminal = posTerminal
                    )

                    // The staleness check sits after every suspension and right before the write.
                    // A check made earlier would miss an operator who left the report while the
                    // enrichment or the request was still running.
                    if (isStale(asked, reportType)) return@launch

                    // Success
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        reportData = enrichedReport
                    )
                } else {
                    val error = ApiErrorHelper.reportHttpError(
                        response,
                        "generateReport",
                        "Greška pri generisanju izvještaja"
                    )
                    if (isStale(asked, reportType)) return@launch
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = error,
                        formFolded = false,
                        resultSummary = null
                    )
                }
            } catch (e: Exception) {
                // Offline-fallback: in offline mode the report is built from this
                // device's local data instead of erroring, where one can be.
                val terminalConfig =
                    JalvaViaApplication.instance.terminalConfigStore
                if (terminalConfig.isOfflineModeEnabled) {
                    try {
                        val localReport = withContext(Dispatchers.IO) {
                            buildLocalReport(reportType, uiState)
                        }
                        if (localReport != null) {
                            FileLogger.w(TAG, "generateReport: request failed (${e.javaClass.simpleName}), " +
                                "${reportType.apiValue} built from local data")
                            if (isStale(asked, reportType)) return@launch
                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                reportData = localReport
                            )
                            return@launch
                        }
                    } catch (switchError: Exception) {
                        // A failure of the fallback is only logged. The operator is then shown the
                        // original request error below.
                        Log.e(TAG, "Local report fallback failed", switchError)
                        FileLogger.e(TAG, "Local report fallback failed: type=${reportType.apiValue}", switchError)
                    }
                }

                // This is reached when offline mode is off, when no local report exists for the
                // type, or when building it threw. In every case the original request error is
                // shown, not the fallback's.
                ApiErrorHelper.reportException(e, "generateReport")
                val error = NetworkErrorHandler.parseException(e)
                if (isStale(asked, reportType)) return@launch
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = error.userMessage,
                    formFolded = false,
                    resultSummary = null
                )
            }
        }
    }

    /**
     * Whether an answer no longer belongs on screen because the operator has asked
     * for or opened something else since.
     *
     * Compared against the growing request counter rather than a flag — a flag would
     * still match a report opened AFTER this one, and the rows would land on it.
     */
    private fun isStale(asked: Int, reportType: ReportType): Boolean {
        // Any bump since this request was sent makes it stale, even when the operator reopened the
        // same report type. Example: a request asked as 4 whose report is closed (5) and reopened
        // (6) is dropped.
        if (asked == requestSeq) return false
        FileLogger.i(TAG, "generateReport: ${reportType.apiValue} answer dropped, " +
            "the operator left the report first")
        return true
    }

    /**
     * What a report was asked for, shown while the answer is on the way: built from
     * the same filters the request goes out with.
     */
    private fun summarize(state: ReportsUiState, reportType: ReportType): String {
        val ctx = getApplication<Application>()
        val zone = settingsManager.appZoneId
        val terminalName = terminalFieldLabel(
            state.terminals, state.selectedTerminalId, sessionManager.getTerminalId()
        ) ?: ctx.getString(R.string.reports_all_terminals)
        val cashierName = state.selectedUserId
            ?.let { userId -> state.cashiers.find { it.id == userId } }
            ?.displayName
            ?: ctx.getString(R.string.reports_all_employees)
        val time = if (state.usesTimeWindow(reportType)) {
            state.startTime.format(TIME_HHMM) + "–" + state.endTime.format(TIME_HHMM)
        } else {
            null
        }

        return when (reportType) {
            // One instant, not a range.
            ReportType.BALANCE_SNAPSHOT -> listOf(
                terminalName,
                LocalDateTime.now(zone).format(DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm"))
            )
            // Null and blank parts are dropped before joining. Example: a period, no time window
            // and a terminal name give "period · terminal".
            ReportType.DAILY -> listOf(state.singleDate?.let(::formatDocDate), terminalName)
            // The contact fills the row of a customer turnover.
            ReportType.CUSTOMER_TURNOVER -> {
                val contactName = state.selectedContactId
                    ?.let { id -> state.contacts.find { it.id == id } }
                    ?.name
                listOf(periodLabel(state.startDate, state.endDate), time, contactName)
            }
            // Scoped to an employee rather than a terminal.
            ReportType.EMPLOYEE_TURNOVER,
            ReportType.SALES_BY_PRODUCTS_BY_CASHIER ->
                listOf(periodLabel(state.startDate, state.endDate), time, cashierName)
            else -> listOf(periodLabel(state.startDate, state.endDate), time, terminalName)
        }.filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")
    }

    // ── Validation ────────────────────────────────────────────────────────────

    private fun validateInputs(reportType: ReportType): ParamError? =
        validateReportParams(_uiState.value, reportType)

    // ── Offline / local report generation ──────────────────────────────────────
    //
    // Builds a report from THIS device's local data into the shared `ReportData`
    // model. Only the balance snapshot (presek-stanja) and the two journals are built
    // locally; every other report type returns null and the caller shows the error.
    internal suspend fun buildLocalReport(
        reportType: ReportType,
        state: ReportsUiState
    ): ReportData? {
        val local = JalvaViaApplication.instance
        // Without a schema name no local report is built, and the caller shows the request error.
        val schema = sessionManager.getSchemaName() ?: return null
        val offlineDb = local.offlineDatabase
        val gson = Gson()
        val operatorInfo = getCurrentOperatorInfo()
        val companyInfo = getCompanyInfoFromSession()
        val terminal = local.offlineDataStore.getSessionMe()?.terminal
        val snapshot = settingsManager.cachedCompanySnapshot
        val businessUnitInfo = terminal?.warehouse?.businessUnit?.let { bu ->
            BusinessUnitInfo(
                name = bu.name,
                address = snapshot?.address?.streetAndNumber,
                city = snapshot?.address?.city,
                enuCode = bu.fiscalCode
            )
        }
        val posTerminalInfo = terminal?.let { PosTerminalInfo(it.id, it.fiscalCode) }

        return when (reportType) {
            ReportType.BALANCE_SNAPSHOT -> {
                // presek-stanja: the invoices of the fiscal day of the end date (default today).
                val zone = settingsManager.appZoneId
                val endDate = state.endDate ?: LocalDate.now(zone)
                val endIso = endDate.format(DateTimeFormatter.ISO_DATE)

                val rows = offlineDb.offlineInvoiceDao()
                    .getOnFiscalDate(schema, endIso)

                // Invoices without a FIC whose outbox entry was issued offline and
                // still has no FIC.
                val offlineRows = rows.filter { row ->
                    if (!row.fic.isNullOrBlank()) return@filter false
                    // A row counts as offline only when it has no FIC, its outbox entry exists,
                    // that entry carries an offline idempotency key, and the entry has no FIC
                    // either.
                    val mirror = offlineDb.syncOutboxDao().getByEntityTypeAndId("invoice", row.id)
                    mirror != null && mirror.offlineIdempotencyKey != null && mirror.fic.isNullOrBlank()
                }

                val report = buildLocalPresjek(
                    rows,
                    posTerminalInfo?.id,
                    offlineRows.map { row -> row.id }.toSet()
                )

                // Which invoices the figures rest on.
                val terminalId = posTerminalInfo?.id
                val otherTerminal =
                    if (report.otherTerminalCount > 0) ", ${report.otherTerminalCount}" +
                        " of another terminal left out" else ""
                val omitted = report.omittedSections.joinToString(",")
                FileLogger.i(
                    TAG,
                    "Local presjek built for $endIso: " +
                        "${report.invoiceCount} invoices of terminal $terminalId" +
                        otherTerminal + "; omitted (unknown on the device): $omitted"
                )
                if (report.invoiceCount > 0 && report.fiscalInvoiceRange == null) {
                    FileLogger.w(
                        TAG,
                        "Local presek has no fiscal range across " +
                            "${report.invoiceCount} invoices — no row carries an ordinal " +
                            "or a readable invoice number"
                    )
                }

                // The period runs from midnight of the end date in the app zone, as epoch
                // milliseconds, to the moment the report is built.
                val startLocal = endDate.atStartOfDay(zone).toInstant().toEpochMilli()

                NO_REPORT.copy(
                    reportType = "presek-stanja",
                    generatedAt = Instant.now().toString(),
                    operator = operatorInfo,
                    period = ReportPeriod(startLocal, System.currentTimeMillis(), null, null),
                    company = companyInfo,
                    businessUnit = businessUnitInfo,
                    posTerminal = posTerminalInfo,
                    totals = report.totals,
                    vatBreakdown = report.vatBreakdown,
                    fiscalInvoiceRange = report.fiscalInvoiceRange,
                    correctiveInvoices = report.correctiveInvoices,
                    offlineInvoices = report.offlineInvoices,
                    cashPayments = report.cashPayments,
                    nonCashPayments = report.nonCashPayments,
                    builtOnDevice = true
                )
            }
            ReportType.ELECTRONIC_JOURNAL, ReportType.OFFLINE_JOURNAL -> {
                // journals = the cash deposits and invoices of the period, optionally
                // cut to the exact time window.
                val fromDate = state.startDate ?: return null
                val toDate = state.endDate ?: return null
                val fromIso = fromDate.format(DateTimeFormatter.ISO_DATE)
                val toIso = toDate.format(DateTimeFormatter.ISO_DATE)

                val allInvoices = offlineDb.offlineInvoiceDao()
                    .getByDateRange(schema, fromIso, toIso)
                val allDeposits = offlineDb.offlineCashDepositDao()
                    .getByDateRange(schema, fromIso, toIso)

                val window = if (state.usesTimeWindow(reportType)) {
                    ReportTimeWindow(fromDate, state.startTime, toDate, state.endTime)
                } else {
                    null
                }

                // Each row is cut by its own timestamp.
                val invoiceCut = cutToWindow(allInvoices, window) { it.issueDatetime }
                val depositCut = cutToWindow(allDeposits, window) { it.changeDatetime }
                val invoices = invoiceCut.kept
                val deposits = depositCut.kept

                if (window != null) {
                    val unplaced = invoiceCut.unplaced + depositCut.unplaced
                    val kept = "Offline journal ${reportType.apiValue}: time window kept " +
                        "${invoices.size}/${allInvoices.size} invoices, " +
                        "${deposits.size}/${allDeposits.size} deposits"
                    if (unplaced > 0) {
                        FileLogger.w(
                            TAG,
                            "$kept, including $unplaced whose timestamp has no readable offset"
                        )
                    } else {
                        FileLogger.i(TAG, kept)
                    }
                }

                val journalEntries = mutableListOf<JournalEntry>()

                // Cash deposits: the INITIAL operation is a DEPOSIT, any other a WITHDRAWAL.
                for (deposit in deposits) {
                    journalEntries += JournalEntry(
                        entryType = if (deposit.operation == "INITIAL") "DEPOSIT" else "WITHDRAWAL",
                        timestamp = deposit.changeDatetime,
                        invoice = null,
                        deposit = JournalDeposit(
                            deposit.operation,
                            BigDecimal.valueOf(deposit.amount),
                            deposit.changeDatetime,
                            null,
                            null
                        )
                    )
                }

                // Full invoices — rendered as JournalInvoice (totals + IKOF + lines +
                // payment breakdown).
                for (entity in invoices) {
                    val lineEntities = offlineDb.offlineInvoiceLineDao().getByInvoiceId(entity.id)
                    val lines = lineEntities.map { ln ->
                        JournalLineItem(
                            name = ln.name,
                            quantity = BigDecimal.valueOf(ln.quantity),
                            unitPrice = BigDecimal.valueOf(ln.unitPriceAfterVat),
                            total = BigDecimal.valueOf(ln.priceAfterVat),
                            vatRate = "${ln.vatRate}%",
                            vatAmount = BigDecimal.valueOf(ln.vatAmount)
                        )
                    }
                    val mirror =
                        offlineDb.syncOutboxDao().getByEntityTypeAndId("invoice", entity.id)
                    val fic = entity.fic.takeUnless { it.isNullOrBlank() } ?: mirror?.fic

                    journalEntries += JournalEntry(
                        entryType = "INVOICE",
                        timestamp = entity.issueDatetime,
                        invoice = JournalInvoice(
                            invoiceNumber = entity.invoiceNumber,
                            issueDateTime = entity.issueDatetime,
                            invType = entity.invType,
                            totalPrice = BigDecimal.valueOf(entity.totalPrice),
                            totalVat = BigDecimal.valueOf(entity.totalVatAmount),
                            baseAmount = BigDecimal.valueOf(entity.totalPriceWithoutVat),
                            ikof = entity.ikof,
                            jikr = fic,
                            operatorCode = entity.operatorCode,
                            paymentMethods = parsePaymentMethods(gson, entity.paymentMethods),
                            lineItems = lines,
                            isOffline = fic == null,
                            fiscalizationStatus = if (fic != null) "FISCALIZED" else "OFFLINE"
                        ),
                        deposit = null
                    )
                }

                // Chronological order, oldest first.
                journalEntries.sortBy { it.timestamp }

                // Period totals from the kept invoices.
                var totalPriceWithoutVat = BigDecimal.ZERO
                var totalVatAmount = BigDecimal.ZERO
                var totalPriceWithVat = BigDecimal.ZERO
                for (inv in invoices) {
                    // BigDecimal.valueOf goes through Double.toString, so 0.1 adds as exactly 0.1
                    // rather than as its binary expansion. The sums cover only the invoices kept
                    // by the time window.
                    totalPriceWithoutVat =
                        totalPriceWithoutVat.add(BigDecimal.valueOf(inv.totalPriceWithoutVat))
                    totalVatAmount = totalVatAmount.add(BigDecimal.valueOf(inv.totalVatAmount))
                    totalPriceWithVat = totalPriceWithVat.add(BigDecimal.valueOf(inv.totalPrice))
                }

                NO_REPORT.copy(
                    reportType = reportType.apiValue,
                    generatedAt = Instant.now().toString(),
                    operator = operatorInfo,
                    period = ReportPeriod(null, null, null, null),
                    company = companyInfo,
                    entries = journalEntries,
                    summary = JournalSummary(
                        totalPriceWithoutVat,
                        totalVatAmount,
                        totalPriceWithVat,
                        invoices.size,
                        null
                    )
                )
            }
            else -> null
        }
    }

    /**
     * Parses the stored `paymentMethods` JSON array into a typed
     * [PaymentBreakdown]. Each entry sums the `amount` of ALL payment methods
     * of its `type` (compared case-insensitively) and counts the contributing
     * entries (entry-based, not invoice-based: an invoice with two BANKNOTE
     * entries contributes 2). A type with no entries gives null.
     */
    private fun parsePaymentMethods(gson: Gson, json: String): PaymentBreakdown? {
        return try {
            // Any parse failure is caught below, including JSON that is not an array, and gives no
            // breakdown.
            val type = object : TypeToken<List<Map<String, Any>>>() {}.type
            val list: List<Map<String, Any>> = gson.fromJson(json, type)
            // The payment types are compared case-insensitively. Example:
            // [{type:"banknote",amount:10},{type:"BANKNOTE",amount:5.5},{type:"CARD",amount:20}]
            // gives banknote 15.5 with count 2, card 20 with count 1, and null for every other
            // type.
            fun sumByType(vararg types: String): PaymentBreakdownEntry? {
                val matched = list.filter {
                    val wanted = types.map { s -> s.uppercase() }
                    val t = (it["type"] as? String)?.uppercase()
                    t in wanted
                }
                if (matched.isEmpty()) return null
                val total = matched.sumOf { entry ->
                    (entry["amount"] as? Number)?.toDouble() ?: 0.0
                }
                return PaymentBreakdownEntry(
                    total = BigDecimal.valueOf(total),
                    count = matched.size
                )
            }
            PaymentBreakdown(
                banknote = sumByType("BANKNOTE"),
                card = sumByType("CARD"),
                businessCard = sumByType("BUSINESSCARD"),
                svoucher = sumByType("SVOUCHER"),
                company = sumByType("COMPANY"),
                order = sumByType("ORDER"),
                advance = sumByType("ADVANCE"),
                account = sumByType("ACCOUNT"),
                factoring = sumByType("FACTORING"),
                other = sumByType("OTHER"),
                otherCash = sumByType("OTHER-CASH")
            )
        } catch (e: Exception) {
            // Unparseable JSON → no breakdown.
            null
        }
    }

    /**
     * Clears the error message.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Clear the report result.
     */
    fun clearReport() {
        _uiState.value = _uiState.value.copy(reportData = null)
    }

    /**
     * This is filled from the session on every call. generateReport uses it to replace whatever
     * operator the server returned.
     */
    private fun getCurrentOperatorInfo(): OperatorInfo =
        OperatorInfo(sessionManager.getFirstName(), sessionManager.getLastName(), sessionManager.getFiscalCode())

    /**
     * The company header from the cached company snapshot; the session fills in the
     * name and tax number when the snapshot lacks them. null without a snapshot or a name.
     */
    private fun getCompanyInfoFromSession(): CompanyInfo? {
        val snapshot = settingsManager.cachedCompanySnapshot ?: return null
        val address = listOfNotNull(
            snapshot.address?.streetAndNumber,
            snapshot.address?.city
        ).joinToString(", ").ifEmpty { null }
        // Without any name there is no header at all. Without an address, the header is still
        // built, with the address left null.
        val name = snapshot.name ?: sessionManager.getCompanyName() ?: return null
        // The tax number is looked for in this order: the snapshot's taxNumber, then its pib, then
        // the session's tax number. It may still be null.
        val taxNumber = snapshot.taxNumber ?: snapshot.pib ?: sessionManager.getCompanyTaxNumber()
        return CompanyInfo(name, address, null, taxNumber)
    }

    /**
     * Prints the shown report on the thermal printer.
     */
    fun printReport() {
        val uiState = _uiState.value
        val reportData = uiState.reportData ?: return
        val reportType = uiState.selectedReportType ?: return

        viewModelScope.launch {
            // The print state is built from the state captured before launch, so any change made
            // in between is overwritten.
            _uiState.value = uiState.copy(isPrinting = true, printFailure = null)

            try {
                val result = withContext(Dispatchers.IO) {
                    printReportInternal(reportData, reportType)
                }
                // The source tag only marks the log line, to tell a print from the report bar
                // apart from one from the preview.
                finishPrint(result, source = "bar")
            } catch (e: CancellationException) {
                throw e // never swallow scope cancellation
            } catch (e: Exception) {
                failPrint(e, source = "bar")
            }
        }
    }

    /**
     * Applies the result of a print. A failure opens a notice; its condition, when
     * known, is logged.
     */
    private fun finishPrint(result: PrinterResult, source: String) {
        val failure = ReportPrint.failureOf(result)
        if (failure != null) {
            FileLogger.i(TAG, "printReport ($source) not printed — notice: " +
                (failure.condition?.name ?: "generic, the driver's words"))
        }
        _uiState.value = _uiState.value.copy(
            isPrinting = false,
            printSuccess = failure == null,
            printFailure = failure
        )
    }

    /**
     * A print that threw out of its pipeline opens as a print failure notice too.
     */
    private fun failPrint(e: Exception, source: String) {
        ApiErrorHelper.reportException(e, "printReport")
        FileLogger.e(TAG, "printReport ($source) threw " +
            "${e.javaClass.simpleName} — shown as a print failure")
        _uiState.value = _uiState.value.copy(
            isPrinting = false,
            printFailure = ReportPrint.THREW
        )
    }

    /**
     * Print pipeline: checks the printer, prints ESC/POS text when the printer uses
     * it and the report type supports it, otherwise renders the report to a PDF and
     * prints it as a raster, deleting the PDF afterwards.
     */
    internal suspend fun printReportInternal(
        reportData: ReportData,
        reportType: ReportType
    ): PrinterResult {
        val app = JalvaViaApplication.instance
        val thermalPrinter = app.thermalPrinter
        if (!thermalPrinter.isAvailable()) {
            FileLogger.w(TAG, "printReport ABORTED: type=${reportType.apiValue} reason=printer-unavailable")
            return PrinterResult.Error("Štampač nije dostupan")
        }

        // Status probe — react only to Error.
        val status = thermalPrinter.checkStatus()
        // Only an Error stops the print. Any other status result continues.
        if (status is PrinterResult.Error) {
            FileLogger.w(TAG, "printReport ABORTED: type=${reportType.apiValue} reason=status-probe err=${status.message}")
            return status
        }

        val useEscPos = thermalPrinter.shouldUseEscPos()
        val textSupported = EscPosReportPrinter.supports(reportType)
        if (useEscPos && textSupported) {
            val escPosData = EscPosReportPrinter().generateReportCommands(
                reportData = reportData,
                reportType = reportType,
                fontSize = settingsManager.storedPrintFontSize,
                boldness = settingsManager.storedPrintBoldness
            )
            // A supported type can still return no commands. It then falls through to the PDF path
            // instead of failing.
            if (escPosData != null) {
                FileLogger.i(TAG, "printReport content: type=${reportType.apiValue} path=escpos-text " +
                    "escpos=true textSupported=true fontSize=${settingsManager.storedPrintFontSize} " +
                    "boldness=${settingsManager.storedPrintBoldness}")
                return thermalPrinter.printReportEscPos(escPosData, reportType.apiValue)
            }
            // No ESC/POS commands for this report -> fall through to PDF.
        }

        val reportSizes =
            "${settingsManager.storedReportCompanyNameSize}:${settingsManager.storedReportCompanyNameWeight}/" +
            "${settingsManager.storedReportBusinessUnitSize}:${settingsManager.storedReportBusinessUnitWeight}/" +
            "${settingsManager.storedReportTitleSize}:${settingsManager.storedReportTitleWeight}/" +
            "${settingsManager.storedReportContentSize}:${settingsManager.storedReportContentWeight}"
        FileLogger.i(TAG, "printReport content: type=${reportType.apiValue} path=pdf-raster " +
            "escpos=$useEscPos textSupported=$textSupported " +
            "reportSizes(company/bu/title/content pt:weight)=$reportSizes")
        val pdfGenerator = ReportPdfGenerator(
            context = getApplication<Application>(),
            reportData = reportData,
            reportType = reportType,
            logoRepository = app.logoRepository
        )
        // The millisecond timestamp keeps consecutive prints of the same type from sharing a file
        // name.
        val pdfFileName = "report_${reportType.apiValue}_${System.currentTimeMillis()}.pdf"
        val pdfFile = pdfGenerator.generatePdfAsync(pdfFileName)

        Log.d(TAG, "Generated PDF: ${pdfFile.absolutePath}, size: ${pdfFile.length()}")

        val result = try {
            thermalPrinter.printPdf(pdfFile)
        } finally {
            // Delete on every path.
            PdfStorageCleaner.deleteQuietly(pdfFile)
        }
        if (result is PrinterResult.Error) {
            FileLogger.e(TAG, "printReport PDF FAILED: type=${reportType.apiValue} err=${result.message}")
        }

        return result
    }

    /**
     * Clears the print status (success/error).
     */
    fun clearPrintStatus() {
        // This clears both the success and the error at once, for the case where the screen
        // dismisses either notice.
        _uiState.value = _uiState.value.copy(printSuccess = false, printFailure = null)
    }

    /**
     * Consumes the one-shot print-success flag after the screen shows it.
     * `finishPrint` sets it fresh per print, so clearing it here cannot hide a
     * later one.
     */
    fun consumePrintSuccess() {
        _uiState.value = _uiState.value.copy(printSuccess = false)
    }

    /** Whether the operator asked to preview the PDF before printing. */
    fun isPdfPreviewEnabled(): Boolean = settingsManager.storedReportPdfPreview

    /**
     * Render the on-screen report to a PDF file and stage it for the preview
     * dialog. Nothing is printed here.
     */
    fun previewReport() {
        val uiState = _uiState.value
        val reportData = uiState.reportData ?: return
        val reportType = uiState.selectedReportType ?: return

        viewModelScope.launch {
            _uiState.value = uiState.copy(printFailure = null, isGeneratingPdf = true)
            try {
                val newFile = withContext(Dispatchers.IO) {
                    generateReportPdf(reportData, reportType)
                }
                // Supersede any previously-staged preview to avoid leaking the old file.
                val oldFile = _uiState.value.previewPdfFile
                _uiState.value = _uiState.value.copy(
                    isGeneratingPdf = false,
                    previewPdfFile = newFile,
                    showPdfPreview = true
                )
                // The old file is deleted only after the new one is staged, and only if the paths
                // differ. A same-path regeneration would otherwise delete the file that was just
                // staged.
                if (oldFile != null && oldFile.absolutePath != newFile.absolutePath) {
                    PdfStorageCleaner.deleteQuietly(oldFile)
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "generateReportPdf")
                _uiState.value = _uiState.value.copy(
                    isGeneratingPdf = false,
                    error = "Greška pri generisanju PDF-a: ${NetworkErrorHandler.getShortMessage(e)}"
                )
            }
        }
    }

    /**
     * Print the previewed PDF on the thermal printer, deleting the staged PDF
     * afterwards unless it is still the one staged for preview.
     */
    fun printPreviewedPdf() {
        val pdfFile = _uiState.value.previewPdfFile ?: return

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isPrinting = true, printFailure = null)
            try {
                try {
                    val result = withContext(Dispatchers.IO) { printPreviewedPdfResult(pdfFile) }
                    finishPrint(result, source = "preview")
                } catch (e: CancellationException) {
                    throw e // never swallow scope cancellation
                } catch (e: Exception) {
                    failPrint(e, source = "preview")
                }
            } finally {
                // The file is deleted only when it is no longer the staged preview, meaning the
                // dialog was closed or a newer preview replaced it. While it is still staged it is
                // kept, so the dialog can print it again. This runs in finally, so it also runs on
                // failure and on cancellation.
                val currentFile = _uiState.value.previewPdfFile
                if (currentFile?.absolutePath != pdfFile.absolutePath) {
                    PdfStorageCleaner.deleteQuietly(pdfFile)
                }
            }
        }
    }

    /**
     * Close the preview dialog without printing. Deletes the staged PDF and clears
     * previewPdfFile/showPdfPreview so the dialog dismisses.
     */
    fun closePdfPreview() {
        // While printing, printPreviewedPdf is still reading the file and deletes it
        // itself once it is no longer staged.
        if (!_uiState.value.isPrinting) {
            PdfStorageCleaner.deleteQuietly(_uiState.value.previewPdfFile)
        }
        _uiState.value = _uiState.value.copy(
            previewPdfFile = null,
            showPdfPreview = false
        )
    }

    /**
     * Generate a [ReportData] into a PDF file.
     */
    internal suspend fun generateReportPdf(
        reportData: ReportData,
        reportType: ReportType
    ): File {
        val app = JalvaViaApplication.instance
        val pdfGenerator = ReportPdfGenerator(
            context = getApplication<Application>(),
            reportData = reportData,
            reportType = reportType,
            logoRepository = app.logoRepository
        )
        val pdfFileName = "report_${reportType.apiValue}_${System.currentTimeMillis()}.pdf"
        return pdfGenerator.generatePdfAsync(pdfFileName)
    }
}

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
