package me.jalvavia.ui.tables.compose

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.InterruptedIOException
import java.time.LocalTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.table.RoutingEnvelope
import me.jalvavia.data.model.table.Section
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.data.model.table.TransferTableRequest
import me.jalvavia.data.model.table.TransferUserRequest
import me.jalvavia.data.model.table.donePrepLineIds
import me.jalvavia.data.model.table.isCounterOrder
import me.jalvavia.data.model.table.readyLineIds
import me.jalvavia.data.model.table.servedPrepLineIds
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.sync.RoutingPoller
import me.jalvavia.data.sync.TablesEvent
import me.jalvavia.ui.tables.RefreshFailureNotice
import me.jalvavia.ui.tables.refreshFailedText
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler
import me.jalvavia.util.stoLabel
import me.jalvavia.util.log.FileLogger

/**
 * TablesViewModel — Jetpack Compose tables screen.
 *
 *   - Loads sections (filtered to non‑lezaljke) on init.
 *   - Auto‑selects the first section, or reloads the statuses of the selected one.
 *   - Refreshes the active section after a table status change event.
 *   - Tracks "ready" kitchen lines per table and lets the operator serve them.
 *   - Runs table transfer and user transfer commits.
 */
class TablesViewModel : ViewModel() {

    private val app = JalvaViaApplication.instance
    internal val tableService = app.apiClient.tableService
    private val sessionManager = app.sessionManager
    private val tablesEventBus = app.tablesEventBus
    internal val routingPoller = app.routingPoller
    private val kitchenReadyWatcher = app.kitchenReadyWatcher

    /** Ready lines the operator already tapped "serve" on — hidden until a refresh no longer
     *  reports them ready. */
    private val _ackedReadyLineIds = MutableStateFlow<Set<String>>(emptySet())

    // ── Public state flows ──────────────────────────────────────────────

    private val _sections = MutableStateFlow<List<Section>>(emptyList())
    val sections: StateFlow<List<Section>> = _sections.asStateFlow()

    private val _selectedSectionId = MutableStateFlow<Int?>(null)
    val selectedSectionId: StateFlow<Int?> = _selectedSectionId.asStateFlow()

    private val _tableStatuses = MutableStateFlow<Map<Int, TableStatus>>(emptyMap())
    val tableStatuses: StateFlow<Map<Int, TableStatus>> = _tableStatuses.asStateFlow()

    /** Section the visible [tableStatuses] were loaded for. Equals [selectedSectionId]
     *  only while the rows on screen really belong to the selected tab. */
    private val _statusesSectionId = MutableStateFlow<Int?>(null)
    val statusesSectionId: StateFlow<Int?> = _statusesSectionId.asStateFlow()

    /** Ready lines not yet served per table; lines the operator already pressed "serve" on
     *  are left out. Tables without such lines are absent. */
    val tableReadyCounts: StateFlow<Map<Int, Int>> = combine(
        _tableStatuses, _ackedReadyLineIds
    ) { statuses, acked ->
        statuses.mapNotNull { (tableId, status) ->
            val n = status.readyLineIds().count { it !in acked }
            // Tables whose ready lines are all acked get no entry rather than a zero.
            if (n > 0) tableId to n else null
        }.toMap()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Set of ready-line ids seen in the previous status snapshot — diffed on each refresh
     *  to detect NEW "ready" lines → toast. */
    private var previousReadyIds: Set<String>? = null

    private val _isLoadingSections = MutableStateFlow(true)
    val isLoadingSections: StateFlow<Boolean> = _isLoadingSections.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // ── Transfer mode state ──────────────────────────────────────────────

    /**
     * "Prenos" — table transfer: tap FROM table → tap TO table.
     *
     * "Prenos korisnika" — user transfer, committed from [commitUserTransfer].
     *
     * [TransferMode.None] = normal interactive mode.
     */
    sealed class TransferMode {
        object None : TransferMode()
        // Every instance is equal (the only field is Unit), so entering this mode again while
        // already in it emits nothing.
        data class TableTransferSourcePicking(val nothing: Unit = Unit) : TransferMode()
        data class TableTransferTargetPicking(val fromTableId: Int, val fromLabel: String) : TransferMode()
        object UserTransferPicking : TransferMode()
    }

    internal val _transferMode = MutableStateFlow<TransferMode>(TransferMode.None)
    val transferMode: StateFlow<TransferMode> = _transferMode.asStateFlow()

    /**
     * True while a table or user transfer request is in flight — paired with the early-return
     * guards in [commitTableTransfer] and [commitUserTransfer], it prevents a second request.
     */
    internal val _transferInFlight = MutableStateFlow(false)
    val transferInFlight: StateFlow<Boolean> = _transferInFlight.asStateFlow()

    /**
     * A user-facing failure message for a user-transfer commit, held as state (not just a
     * transient toast) until it is cleared.
     */
    internal val _userTransferError = MutableStateFlow<String?>(null)
    val userTransferError: StateFlow<String?> = _userTransferError.asStateFlow()

    fun clearUserTransferError() { _userTransferError.value = null }

    /**
     * One-shot toast channel. Composable observes via `collectAsState` and consumes it
     * with [consumeToast].
     */
    sealed class Toast {
        data class Success(val text: String) : Toast()
        data class Error(val text: String) : Toast()
        data class Info(val text: String) : Toast()
    }

    internal val _toast = MutableStateFlow<Toast?>(null)
    val toast: StateFlow<Toast?> = _toast.asStateFlow()

    fun consumeToast() { _toast.value = null }

    /**
     * Announce the tables presentation mode that is now in effect.
     */
    fun announceViewMode(mode: SettingsManager.TablesViewMode) {
        _toast.value = Toast.Info(tablesViewModeToast(mode))
    }

    fun clearError() { _error.value = null }

    private var refreshJob: Job? = null

    /** Decides whether a failed refresh of the tables on screen is reported to the operator. */
    private val refreshNotice = RefreshFailureNotice()

    /** When the shown tables were last loaded successfully — used in the refresh-failure toast.
     *  `null` until the first successful load. */
    private var statusesLoadedAt: LocalTime? = null

    init {
        loadSections()
        // A table status change → re-pull the active section so other operators'
        // changes show up.
        tablesEventBus.events
            .onEach { event -> if (event is TablesEvent.StatusChanged) { me.jalvavia.util.log.FileLogger.d("TablesViewModel", "MQTT tableStatusChanged received — refreshing active section"); refresh() } }
            .launchIn(viewModelScope)
    }

    // ── Section loading ──────────────────────────────────────────────────

    fun loadSections() {
        viewModelScope.launch {
            _isLoadingSections.value = true
            _error.value = null
            try {
                val bu = sessionManager.getBusinessUnitId()
                // Without a business unit no request is sent. The finally block still clears the
                // loading flag.
                if (bu <= 0) {
                    _error.value = "Nedostaje poslovna jedinica"
                    return@launch
                }
                val response = loadSectionsResponse(bu)
                if (response.isSuccessful && response.body() != null) {
                    // A missing data list is treated as an empty one.
                    val nonLezaljke = response.body()!!.data.orEmpty()
                        .filter { !it.isLezaljke }
                    _sections.value = nonLezaljke
                    // On the first load the first section is picked. Afterwards only the selected
                    // section's statuses are reloaded. If no section is left after filtering,
                    // nothing is selected and no statuses are fetched.
                    if (_selectedSectionId.value == null && nonLezaljke.isNotEmpty()) {
                        selectSection(nonLezaljke.first().id)
                    } else {
                        _selectedSectionId.value?.let { loadTableStatuses(it) }
                    }
                } else {
                    val msg = ApiErrorHelper.reportHttpError(response, "loadSections", "Nije moguće učitati sekcije")
                    _error.value = msg
                }
            } catch (e: CancellationException) {
                // Re-throw so structured concurrency stays intact.
                throw e
            } catch (e: Exception) {
                // Ignore an InterruptedIOException from a coroutine that's no longer active.
                if (e is InterruptedIOException && !isActive) {
                    me.jalvavia.util.log.FileLogger.d("TablesViewModel", "loadSections interrupted (cancelled mid-flight) — ignored")
                    return@launch
                }
                ApiErrorHelper.reportException(e, "TablesViewModel.loadSections")
                _error.value = NetworkErrorHandler.parseException(e).userMessage
            } finally {
                _isLoadingSections.value = false
            }
        }
    }

    fun selectSection(sectionId: Int) {
        // Tapping the tab already selected does nothing; use refresh to reload it.
        if (_selectedSectionId.value == sectionId) return
        _selectedSectionId.value = sectionId
        _error.value = null
        loadTableStatuses(sectionId)
    }

    fun refresh() {
        // Nothing is fetched before a section has been selected, so status events arriving that
        // early are dropped.
        val sectionId = _selectedSectionId.value ?: return
        loadTableStatuses(sectionId)
    }

    /**
     * A refresh the operator asked for: a failure of it is reported, unlike one of a
     * background [refresh].
     */
    fun refreshFromUser() {
        refreshNotice.asked()
        refresh()
    }

    /**
     * Fetches the table statuses of one section, cancelling a fetch still in flight.
     */
    private fun loadTableStatuses(sectionId: Int) {
        // Only one status fetch runs at a time. A slow response for a section the operator has
        // left can no longer overwrite the rows of the newly selected one.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            _isRefreshing.value = true
            try {
                val response = loadTableStatusesResponse(sectionId)
                if (response.isSuccessful && response.body() != null) {
                    val tables = response.body()!!.data.orEmpty()
                    val byId = tables.associateBy { it.id }
                    _tableStatuses.value = byId
                    // This is set together with the rows, so tableStatusesFailed can tell whether
                    // the rows on screen belong to the section that just failed.
                    _statusesSectionId.value = sectionId
                    _error.value = null
                    // Only the time of day is kept; it is used for the refresh-failure toast.
                    statusesLoadedAt = LocalTime.now()
                    // A success ends the current failure streak, so the next failure may be
                    // reported again.
                    refreshNotice.reset()
                    reconcileReady(byId)
                    // Mirror the tables' ready lines to KitchenReadyWatcher.
                    kitchenReadyWatcher.offerRows(sectionId, tables)
                } else {
                    val msg = ApiErrorHelper.reportHttpError(response, "getTableStatus", "Nije moguće učitati stolove")
                    tableStatusesFailed(sectionId, msg, "HTTP ${response.code()}")
                }
            } catch (e: CancellationException) {
                throw e   // see loadSections — do not swallow cooperative cancellation
            } catch (e: Exception) {
                // When the job is cancelled during blocking IO, the cancellation can surface as an
                // InterruptedIOException instead of a CancellationException. Only that case is
                // dropped silently; the refreshing flag is left to the fetch that replaced it.
                if (e is InterruptedIOException && !isActive) {
                    me.jalvavia.util.log.FileLogger.d("TablesViewModel", "getTableStatus interrupted (cancelled mid-flight) — ignored")
                    return@launch
                }
                ApiErrorHelper.reportException(e, "TablesViewModel.loadTableStatuses")
                tableStatusesFailed(sectionId, NetworkErrorHandler.parseException(e).userMessage, e.javaClass.simpleName)
            } finally {
                // A cancelled fetch leaves the flag to the fetch that replaced it.
                if (isActive) _isRefreshing.value = false
            }
        }
    }

    /** Reports a failed status fetch: rows of the same section stay on screen (with a toast when
     *  [refreshNotice] allows one), otherwise the error is shown. */
    private fun tableStatusesFailed(sectionId: Int, userMessage: String, reason: String) {
        // The rows still on screen belong to THIS section — keep them instead of replacing
        // the map with an error.
        if (_tableStatuses.value.isNotEmpty() && _statusesSectionId.value == sectionId) {
            val toldNow = refreshNotice.shouldTell()
            me.jalvavia.util.log.FileLogger.w(
                "TablesViewModel",
                "getTableStatus failed ($reason) — kept the tables on screen, " +
                    if (toldNow) "told" else "already told"
            )
            if (toldNow) _toast.value =
                Toast.Error(refreshFailedText("Stolovi nisu osvježeni", statusesLoadedAt))
            return
        }
        me.jalvavia.util.log.FileLogger.w("TablesViewModel", "getTableStatus failed ($reason) — error shown")
        // Once the error replaces the rows, the next same-section failure with rows starts a fresh
        // notice cycle.
        refreshNotice.reset()
        _error.value = userMessage
    }

    /**
     * Diffs the ready lines of a fresh snapshot against the previous one and toasts the tables
     * with newly ready lines. Acks of lines that are no longer ready are dropped.
     */
    private fun reconcileReady(rows: Map<Int, TableStatus>) {
        val ready = rows.values.flatMap { it.readyLineIds() }.toSet()
        // Keep acks only for lines that are still ready.
        val acked = _ackedReadyLineIds.value.intersect(ready)
        if (acked != _ackedReadyLineIds.value) _ackedReadyLineIds.value = acked
        val liveAcked = _ackedReadyLineIds.value
        val prev = previousReadyIds
        // The first snapshot only sets the baseline (prev is null), so the lines already ready
        // when the screen opens raise no toast. After that, a line counts as new when it was
        // absent from the previous snapshot and is not acked. Example: prev {a,b}, ready {a,b,c},
        // acked {c} gives nothing; with acked empty it gives {c}.
        val newReady = if (prev != null) ready - prev - liveAcked else emptySet()
        if (newReady.isNotEmpty()) {
            // All tables holding newly ready lines are named once each. If every label comes out
            // blank, a toast without labels is shown.
            val labels = rows.values.filter { status -> status.readyLineIds().any { it in newReady } }
                .map { stoLabel(it.label) }.distinct().joinToString(", ")
            _toast.value = Toast.Success(
                if (labels.isNotBlank()) "Spremno za iznošenje — $labels" else "Spremno za iznošenje"
            )
        }
        // This must stay after the diff above; moving it earlier would make newReady always empty.
        previousReadyIds = ready
        // Ready-state trail; silent when there is nothing to report.
        logReadyState(rows, ready, liveAcked, newReady.size)
    }

    /** Logs the ready lines and the done lines held back from the counter, split by the gate
     *  that hides them. */
    private fun logReadyState(rows: Map<Int, TableStatus>, ready: Set<String>, acked: Set<String>, newReady: Int) {
        var cleared = 0; var fiscallyClosed = 0; var voided = 0; var delivered = 0; var counter = 0
        rows.values.forEach { t ->
            (t.orders.orEmpty()).forEach { o ->
                val lines = o.donePrepLineIds().size
                if (lines == 0) return@forEach
                // Each order is counted under the first gate that matches: voided, then counter,
                // then fiscally closed, then cleared. Only orders with done lines reach this
                // point; for them the "served" bucket counts served lines, not done lines.
                when {
                    o.voided == true -> voided += lines
                    o.isCounterOrder() -> counter += lines
                    o.fiscallyClosed == true -> fiscallyClosed += lines
                    o.kdsCleared == true -> cleared += lines
                    else -> delivered += o.servedPrepLineIds().size
                }
            }
        }
        // Nothing is logged when no lines are ready and no gate holds any lines back.
        if (ready.isEmpty() && cleared + fiscallyClosed + voided + delivered + counter == 0) return
        val shownAcked = ready.count { it in acked }
        // Unacked ready lines per table.
        val perTable = rows.values.mapNotNull { s ->
            val n = s.readyLineIds().count { it !in acked }
            if (n > 0) "${s.id}:$n" else null
        }.joinToString(",")
        me.jalvavia.util.log.FileLogger.i(
            "TablesViewModel",
            "[KDS][ready] readyLines=${ready.size} (unacked=${ready.size - shownAcked} acked=$shownAcked) " +
                "suppressed{cleared=$cleared closed=$fiscallyClosed voided=$voided served=$delivered " +
                "counter=$counter}" + (if (newReady > 0) " nudge=+$newReady" else "") +
                (if (perTable.isNotEmpty()) " tables=[$perTable]" else ""),
        )
    }

    /** "Serve" the ready lines of a table, grouped per order by its ikof. Orders without an
     *  ikof are left out. The lines are hidden at once; a failed request shows them again. */
    fun acknowledgeReady(tableId: Int) {
        val status = _tableStatuses.value[tableId] ?: return
        val orders = status.orders.orEmpty()
        // Orders without an ikof cannot be served here. Their ready lines stay visible and are
        // never sent.
        val groups = orders.mapNotNull { o ->
            val lines = o.readyLineIds()
            val ikof = o.ikof
            if (lines.isNotEmpty() && !ikof.isNullOrBlank()) ikof to lines else null
        }
        if (groups.isEmpty()) return
        val allLineIds = groups.flatMap { it.second }.toSet()
        // Optimistic local ACK suppression, instant.
        _ackedReadyLineIds.value = _ackedReadyLineIds.value + allLineIds
        me.jalvavia.util.log.FileLogger.i(
            "TablesViewModel",
            "[KDS][ready] serve table=$tableId orders=${groups.size} lines=${allLineIds.size}",
        )
        viewModelScope.launch {
            // Orders are served one after another. A failure reverts only that order's lines, and
            // the remaining orders are still sent.
            for ((ikof, lineIds) in groups) {
                try {
                    val response = withContext(Dispatchers.IO) {
                        tableService.markServed(me.jalvavia.data.model.table.MarkServedRequest(ikof, lineIds, true, java.util.UUID.randomUUID().toString())).execute()
                    }
                    if (!response.isSuccessful) revertOptimisticServe(ikof, lineIds, "HTTP ${response.code()}")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    revertOptimisticServe(ikof, lineIds, e.javaClass.simpleName)
                }
            }
        }
    }

    /**
     * Undoes an optimistic serve whose request failed, so the ready lines show again.
     */
    internal fun revertOptimisticServe(ikof: String, lineIds: List<String>, reason: String) {
        // Only this order's lines are un-acked; acks from other serves are kept.
        _ackedReadyLineIds.value = _ackedReadyLineIds.value - lineIds.toSet()
        me.jalvavia.util.log.FileLogger.w(
            "TablesViewModel",
            "[KDS][ready] serve reverted ikof=${ikof.take(8)} lines=${lineIds.size} reason=$reason",
        )
    }

    // ── Prenos stola (table transfer) ─────────────────────────────────────

    /** The operator picks transfer mode — choose the table you want to transfer. */
    fun startTableTransferMode() { _transferMode.value = TransferMode.TableTransferSourcePicking() }

    fun cancelTransferMode() { _transferMode.value = TransferMode.None }

    /** Operator selected the source — remember it and wait for the destination. */
    fun setTableTransferSource(table: TableStatus) {
        // A source table must have at least one order.
        if (table.orderCount <= 0) {
            _toast.value = Toast.Error("Izvorni sto nema narudžbine")
            return
        }
        // An unlocked table, or one locked by the current user, may be a source. A lock held by
        // another user refuses it.
        table.lockedByUserId?.let { owner ->
            if (owner != sessionManager.getUserId()) {
                _toast.value = Toast.Error(lockedByOtherText(table))
                return
            }
        }
        _transferMode.value = TransferMode.TableTransferTargetPicking(fromTableId = table.id, fromLabel = table.label)
    }

    /**
     * Whether [table] may be picked for a user transfer; a refusal is shown as a toast.
     */
    fun acceptUserTransferTable(table: TableStatus): Boolean {
        val refusal = userTransferRefusal(table, sessionManager.getUserId()) ?: return true
        FileLogger.i(
            "TablesViewModel",
            "Prenos korisnika: table refused locally — " +
                if (table.orderCount <= 0) "no orders" else "held by another operator",
        )
        _toast.value = Toast.Error(refusal)
        return false
    }

    fun notifyTableLockedByOther(table: TableStatus) {
        _toast.value = Toast.Info(lockedByOtherText(table))
    }

    /**
     * "Prenos" — commit the transfer from the picked source table to [targetTable].
     * [onDone] runs after the request was accepted.
     */
    fun commitTableTransfer(targetTable: TableStatus, onDone: () -> Unit) {
        // This does nothing unless a source table has already been picked.
        val mode = _transferMode.value as? TransferMode.TableTransferTargetPicking ?: return
        if (targetTable.id == mode.fromTableId) {
            _toast.value = Toast.Error("Izvorni i odredišni sto su isti")
            return
        }
        // A target that can't be picked is refused locally, without a request.
        val userId = sessionManager.getUserId()
        if (!canPickInTransfer(targetTable, mode, userId)) {
            // A target with no lock owner counts as held by another operator for the message.
            val notMine = targetTable.lockedByUserId?.let { it != userId } ?: true
            me.jalvavia.util.log.FileLogger.i(
                "TablesViewModel",
                "Prenos stola: target refused locally — held by ${if (notMine) "another operator" else "this operator"}, no request sent",
            )
            _toast.value = Toast.Error(
                if (notMine) "Odredišni sto je zauzet drugim korisnikom" else "Odredišni sto je već zauzet.",
            )
            return
        }
        // A second tap while a commit is in flight must not send a second request.
        if (_transferInFlight.value) {
            me.jalvavia.util.log.FileLogger.i(
                "TablesViewModel",
                "Prenos stola: target tapped while a transfer is in flight — ignored, no second request",
            )
            return
        }
        // The flag is raised before the coroutine starts, so a call arriving meanwhile hits the
        // guard above. The finally block lowers it again on every path.
        _transferInFlight.value = true

        viewModelScope.launch {
            try {
                val fromStolId = mode.fromTableId
                val toStolId = targetTable.id
                // A non-2xx response also has a null body, so it produces the same generic failure
                // toast. Transfer mode is left as is, so the operator can tap a target again.
                val envelope = withContext(Dispatchers.IO) {
                    tableService.transferTable(fromStolId, TransferTableRequest(toStolId, UUID.randomUUID().toString())).execute()
                }.body()?.data
                if (envelope == null) {
                    me.jalvavia.util.log.FileLogger.w("TablesViewModel", "Prenos stola: transferTable failed — no envelope")
                    _toast.value = Toast.Error("Premještaj stola nije uspio — pokušajte ponovo")
                    return@launch
                }
                // Transfer mode is left before onDone runs and before any routed result is polled.
                _transferMode.value = TransferMode.None
                onDone()
                handlePostRoutedMutation(
                    envelope,
                    operationLabel = "Prenos stola",
                    successText = "Sto ${mode.fromLabel} premješten na ${targetTable.label}",
                )
            } catch (e: CancellationException) {
                throw e   // see loadSections — do not swallow cooperative cancellation
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "TablesViewModel.commitTableTransfer")
                _toast.value = Toast.Error(NetworkErrorHandler.parseException(e).userMessage)
            } finally {
                _transferInFlight.value = false
            }
        }
    }

    // ── User transfer (Prenos korisnika) ──────────────────────────────────

    /**
     * Operator picks transfer mode — choose the operator you want to transfer.
     */
    fun startUserTransferMode() {
        _transferMode.value = TransferMode.UserTransferPicking
    }

    /**
     * Commit the user transfer of [table]'s operator to [targetUserId]. A failure is held in
     * [userTransferError]; [onDone] runs after the request was accepted.
     */
    fun commitUserTransfer(table: TableStatus, targetUserId: Int, onDone: () -> Unit) {
        // A second tap while a commit is in flight must not send a second request.
        if (_transferInFlight.value) {
            me.jalvavia.util.log.FileLogger.i(
                "TablesViewModel",
                "Prenos korisnika: user tapped while a transfer is in flight — ignored, no second request",
            )
            return
        }
        // A fresh attempt clears the previous failure message.
        _userTransferError.value = null
        _transferInFlight.value = true
        viewModelScope.launch {
            try {
                // The transfer moves from the table's own user, who is not necessarily the session
                // user.
                val sourceUserId = table.lockedByUserId
                me.jalvavia.util.log.FileLogger.i(
                    "TablesViewModel",
                    "Prenos korisnika: sourceUserId=$sourceUserId → targetUserId=$targetUserId"
                )
                val response = transferUserCall(table, TransferUserRequest(targetUserId, UUID.randomUUID().toString()))
                if (response.isSuccessful && response.body() != null) {
                    val envelope = response.body()!!.data
                    onDone()
                    handlePostRoutedMutation(
                        envelope,
                        operationLabel = "Prenos korisnika",
                        successText = "Stolovi prebačeni na ${stoLabel(table.label)}"
                    )
                } else {
                    me.jalvavia.util.log.FileLogger.w("TablesViewModel", "User transfer failed: HTTP ${response.code()}")
                    _userTransferError.value = ApiErrorHelper.reportHttpError(
                        response,
                        "TablesViewModel.commitUserTransfer",
                        "Prenos korisnika nije uspio",
                    )
                }
            } catch (e: CancellationException) {
                throw e   // see loadSections — do not swallow cooperative cancellation
            } catch (e: Exception) {
                me.jalvavia.util.log.FileLogger.w("TablesViewModel", "Prenos korisnika error: ${e.message}")
                _userTransferError.value = NetworkErrorHandler.parseException(e).userMessage
            } finally {
                _transferInFlight.value = false
            }
        }
    }

    /**
     * Finishes a mutation the API may have routed to the main terminal: a direct result is
     * shown at once, a routed one is polled until it settles. Every outcome refreshes the tables.
     */
    internal suspend fun handlePostRoutedMutation(
        envelope: RoutingEnvelope,
        operationLabel: String,
        successText: String,
    ) {
        // An envelope not accepted for routing is treated as already applied, so success is shown
        // without polling.
        if (!envelope.accepted) {
            _toast.value = Toast.Success(successText)
            refresh()
            return
        }
        FileLogger.i(
            "TablesViewModel",
            "$operationLabel routed (correlationId=${envelope.correlationId}) — polling",
        )
        // Polling suspends the caller. The transfer's finally block runs only afterwards, so
        // transferInFlight stays true until the poll settles.
        when (val result = routingPoller.poll(envelope.correlationId)) {
            is RoutingPoller.Result.Success -> {
                _toast.value = Toast.Success(successText)
                refresh()
            }
            is RoutingPoller.Result.Failed -> {
                _toast.value = Toast.Error(
                    result.response.error ?: "$operationLabel nije uspio na glavnom terminalu"
                )
                refresh()
            }
            is RoutingPoller.Result.Timeout -> {
                _toast.value = Toast.Error("Glavni terminal ne odgovara — pokušajte ponovo")
                refresh()
            }
            is RoutingPoller.Result.Unknown -> {
                _toast.value = Toast.Error("Nepoznat odgovor glavnog terminala (${result.status})")
                refresh()
            }
        }
    }

}
