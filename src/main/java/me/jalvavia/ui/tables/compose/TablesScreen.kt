/*
 * Renders the tables screen by collecting the view model's state flows, keeping only the statuses
 * of the selected section, and choosing between a floor plan and a tile grid from the stored view
 * mode. Data flows one way: the view model and settings supply state, and the composable turns it
 * into the top bar, bottom bar and board. Taps from the floor plan and from grid tiles both go
 * through handleTap, which acts on the current transfer mode. A user transfer runs through a
 * dialog held in local state. Its commit is launched on the view model scope only after
 * transferInFlight is set, which raises a veil that blocks the board until the commit ends. The
 * screen refreshes on first composition and again each time the lifecycle resumes.
 */
package me.jalvavia.ui.tables.compose

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.table.Section
import me.jalvavia.data.model.table.TableStatus
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasSnackbarHost
import me.jalvavia.ui.common.ListEmptyState
import me.jalvavia.ui.common.ListErrorState
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OutlineActionButton
import me.jalvavia.ui.common.SectionCount
import me.jalvavia.ui.common.SectionSwitcher
import me.jalvavia.ui.common.SkeletonPulse
import me.jalvavia.ui.common.TileGridSkeleton
import me.jalvavia.ui.common.TopBarHairline
import me.jalvavia.ui.common.UnprintedReceiptsBanner
import me.jalvavia.ui.common.WebTone
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.util.NameOrder
import me.jalvavia.util.log.FileLogger

/**
 * Tables screen: section switcher plus either a floor plan or a tile grid of the
 * selected section's tables. A tap opens the table, or picks a table while a
 * transfer is in progress.
 */

// Below this window height a landscape window moves the transfer actions into the top bar.
private const val PRENOS_BAR_MIN_HEIGHT_DP = 480

// Scale of the section count in the section switcher on tablets.
private const val TABLET_COUNT_SCALE = 1.4f

// Alpha of the background veil drawn while a transfer is running.
private const val TRANSFER_BUSY_VEIL_ALPHA = 0.6f

/**
 * Process-wide tri-state shared by every composition of the screen. Null means nothing has been
 * logged yet, so the first phone layout can stay silent.
 */
private var loggedTabletBoard: Boolean? = null
private fun logTabletBoardOnce(tablet: Boolean) {
    // Logs only on a change of layout class. For the sequence false, true, false it writes
    // nothing, then the tablet line, then the phone line, because the first phone call sees
    // wasUnset and skips its message.
    if (loggedTabletBoard == tablet) return
    val wasUnset = loggedTabletBoard == null
    loggedTabletBoard = tablet
    if (tablet) {
        FileLogger.i(
            "TablesScreen",
            "[layout] Stolovi on a tablet (smallest width ≥ 600 dp): grid cards from 180 dp with 20/16/13 sp text, legend and section count at 14 sp",
        )
    } else if (!wasUnset) FileLogger.i("TablesScreen", "[layout] Stolovi back to the phone board (smallest width < 600 dp)")
}

/**
 * Entry composable for the screen. onOpenTable is called only from handleTap when no transfer is
 * running. The view model is owned by the navigation scope through viewModel(), so its flows and
 * transfer state outlive recompositions of this function.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TablesScreen(
    onNavigateBack: () -> Unit,
    onOpenTable: (TableStatus) -> Unit,
    viewModel: TablesViewModel = viewModel(),
) {
    // Remembered once per composition, so the application-level managers are looked up a single
    // time rather than on every recomposition.
    val session = remember { JalvaViaApplication.instance.sessionManager }
    val settings = remember { JalvaViaApplication.instance.settingsManager }
    val currentUserId = session.getUserId()
    val sections by viewModel.sections.collectAsState()
    val selectedSectionId by viewModel.selectedSectionId.collectAsState()
    val statuses by viewModel.tableStatuses.collectAsState()
    val readyCounts by viewModel.tableReadyCounts.collectAsState()
    val isLoadingSections by viewModel.isLoadingSections.collectAsState()
    val statusesSectionId by viewModel.statusesSectionId.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val error by viewModel.error.collectAsState()
    val transferMode by viewModel.transferMode.collectAsState()
    val transferInFlight by viewModel.transferInFlight.collectAsState()
    val userTransferError by viewModel.userTransferError.collectAsState()
    val toast by viewModel.toast.collectAsState()
    // Table picked for a user transfer; while set, the transfer dialog is shown.
    var userTransferTarget by remember { mutableStateOf<TableStatus?>(null) }

    // Tables of the selected section, in name order.
    val sectionTables = remember(statuses, selectedSectionId) {
        // Keyed on statuses and the selected section, so the list is filtered and sorted again
        // only when either one changes.
        statuses.values.filter { it.sectionId == selectedSectionId }.sortedWith(NameOrder.by(TableLabelSelector))
    }
    val viewMode by settings.tablesViewMode.collectAsState()
    // Both checks depend only on sectionTables. A section can have a placed table without having a
    // usable plan, and the two flags keep that difference.
    val hasPlacedTable = remember(sectionTables) { hasAnyPlacedTable(sectionTables) }
    val canFloorPlan = remember(sectionTables) { hasUsableFloorPlan(sectionTables) }
    // The floor plan needs at least one placed table; AUTO uses it only when it is usable.
    val floorPlanActive = hasPlacedTable && when (viewMode) {
        // FLOOR_PLAN forces the plan even when it is not usable, but only if at least one table is
        // placed. For example, AUTO with a placed table and canFloorPlan false gives the grid.
        SettingsManager.TablesViewMode.FLOOR_PLAN -> true
        SettingsManager.TablesViewMode.GRID -> false
        SettingsManager.TablesViewMode.AUTO -> canFloorPlan
    }

    // Runs once per entry into composition. A stale error is cleared first so the board is not
    // stuck on the error state while the refresh is running.
    LaunchedEffect(Unit) {
        viewModel.clearError()
        viewModel.refresh()
    }
    // Refreshes each time the lifecycle reaches RESUMED, for example when coming back from an
    // opened table. Nothing is started here, so the pause and dispose callback has nothing to
    // undo.
    LifecycleResumeEffect(Unit) {
        viewModel.refresh()
        onPauseOrDispose { }
    }
    // Back cancels a running transfer instead of leaving the screen.
    val inTransferMode = transferMode != TablesViewModel.TransferMode.None
    // Enabled only in transfer mode. Outside a transfer, system back passes through to normal
    // navigation.
    BackHandler(enabled = inTransferMode) {
        viewModel.cancelTransferMode()
    }

    val configuration = LocalConfiguration.current
    // With a 800×400 dp window the result is true and the buttons go in the top bar. With 400×800,
    // or 900×500 where the height is at least 480, they stay in the bottom bar.
    val prenosInToolbar = prenosInTopBar(
        widthDp = configuration.screenWidthDp,
        heightDp = configuration.screenHeightDp,
    )

    val isTablet = isTabletScreen()
    val tileSize = tableTileSize(isTablet)
    // Keyed on isTablet, so the log runs again only when the layout class changes, such as on a
    // resize across the tablet threshold.
    LaunchedEffect(isTablet) {
        logTabletBoardOnce(isTablet)
    }

    // Requires that the loaded statuses belong to the selected section. Just after switching
    // sections, the previous section's statuses would otherwise enable transfers on a board that
    // is not shown yet.
    val boardReady = !isLoadingSections && error == null &&
        statusesSectionId == selectedSectionId && sectionTables.isNotEmpty()

    // Retry target is chosen by what failed: sections first, then statuses.
    val retry: () -> Unit = when {
        // The order matters: missing sections win over an error, because with no sections a status
        // refresh has nothing to load into. A screen that is loaded and has no error gets the
        // user-initiated refresh.
        sections.isEmpty() -> {
            {
                viewModel.clearError()
                viewModel.loadSections()
            }
        }
        error != null -> {
            {
                viewModel.clearError()
                viewModel.refresh()
            }
        }
        else -> {
            { viewModel.refreshFromUser() }
        }
    }

    // Kept as a set so each grid tile and the floor plan can test membership directly. It is
    // recomputed whenever the tables, the transfer mode or the user changes.
    val dimmedIds = remember(sectionTables, transferMode, currentUserId) {
        sectionTables
            .filter { dimmedInTransfer(it, transferMode, currentUserId) }
            .map { it.id }
            .toSet()
    }
    // Only evaluated once boardReady, so a section that is still loading or stale is never
    // reported as having nothing to pick.
    val deadEndText = if (boardReady && transferDeadEnd(sectionTables, transferMode, currentUserId)) {
        transferDeadEndText(transferMode)
    } else {
        null
    }

    val snackbarHostState = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, and only then is the toast consumed.
    // A new toast value restarts this effect, which cancels the running snackbar before the old
    // toast is consumed, and a null value returns at once.
    LaunchedEffect(toast) {
        val pending = toast ?: return@LaunchedEffect
        // A when used as a value must be exhaustive, so any new Toast subtype needs a branch here
        // before this compiles.
        val text = when (pending) {
            is TablesViewModel.Toast.Info -> pending.text
            is TablesViewModel.Toast.Error -> pending.text
            is TablesViewModel.Toast.Success -> pending.text
        }
        snackbarHostState.showSnackbar(
            text,
            duration = SnackbarDuration.Short,
        )
        viewModel.consumeToast()
    }

    Scaffold(
        topBar = {
            Column {
                // transferTitleText yields null outside a transfer, which falls back to the plain
                // screen title.
                TopAppBar(
                    title = {
                        val transferTitle = transferTitleText(transferMode)
                        if (transferTitle != null) TransferTitle(transferTitle) else Text("Stolovi")
                    },
                    navigationIcon = {
                        IconButton(onClick = {
                            if (inTransferMode) viewModel.cancelTransferMode() else onNavigateBack()
                        }) {
                            // The navigation icon mirrors the BackHandler: during a transfer it
                            // shows close and cancels the transfer instead of navigating away.
                            Icon(
                                if (inTransferMode) AppIcons.close else AppIcons.back,
                                contentDescription = null,
                            )
                        }
                    },
                    actions = {
                        if (!inTransferMode) {
                            // Together with the bottom bar check on prenosInToolbar, the two
                            // transfer buttons appear in exactly one place. Both stay disabled
                            // until boardReady.
                            if (prenosInToolbar) {
                                TextButton(onClick = viewModel::startUserTransferMode, enabled = boardReady) {
                                    Text("Prenos korisnika")
                                }
                                TextButton(onClick = viewModel::startTableTransferMode, enabled = boardReady) {
                                    Text("Prenos stola")
                                }
                            }
                            // Also shown when the plan is active but not usable, such as forced
                            // FLOOR_PLAN, so the user can still switch away from it.
                            if (canFloorPlan || floorPlanActive) {
                                // Cycles Auto → Mreža → Tlocrt; the next mode is stored, then announced.
                                TablesViewModeButton(viewMode, floorPlanActive) {
                                    // Only the setting is written here. The new mode reaches this
                                    // screen back through the tablesViewMode flow, which
                                    // recomposes the board.
                                    val next = nextTablesViewMode(viewMode)
                                    settings.setTablesViewMode(next)
                                    viewModel.announceViewMode(next)
                                }
                            }
                            // Uses the same retry lambda as the error states, so the toolbar
                            // button loads sections or statuses depending on what failed. It is
                            // disabled while any load is running, to avoid stacking requests.
                            IconButton(onClick = retry, enabled = !isRefreshing && !isLoadingSections, content = refreshIcon)
                        }
                    },
                )
                TopBarHairline()
                UnprintedReceiptsBanner(screen = "Stolovi")
            }
        },
        bottomBar = {
            if (transferMode == TablesViewModel.TransferMode.None) {
                // The bottom bar exists only when no transfer is running and the buttons are not
                // in the top bar. During a transfer its slot holds the dead-end panel or the pick
                // hint instead.
                if (!prenosInToolbar) {
                    BottomAppBar(containerColor = MaterialTheme.colorScheme.surfaceVariant) {
                        TextButton(onClick = viewModel::startUserTransferMode, enabled = boardReady) {
                            Text("Prenos korisnika")
                        }
                        TextButton(onClick = viewModel::startTableTransferMode, enabled = boardReady) {
                            Text("Prenos stola")
                        }
                    }
                }
            } else if (deadEndText != null) {
                // No table can be picked: show the reason and a way out.
                TransferDeadEnd(
                    deadEndText,
                    onCancel = { viewModel.cancelTransferMode() },
                )
            } else {
                // When transferPickHint returns null, the bottom slot stays empty.
                transferPickHint(transferMode)?.let { TransferPickHint(it) }
            }
        },
        snackbarHost = {
            AtlasSnackbarHost(
                snackbarHostState,
                // Keeps the snackbar clear of the floor plan's bottom controls.
                modifier = Modifier.padding(bottom = if (floorPlanActive && boardReady) 64.dp else 0.dp),
            )
        },
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            // While a transfer runs, the board is hidden from accessibility.
            Box(
                Modifier
                    .fillMaxSize()
                    .then(if (transferInFlight) Modifier.clearAndSetSemantics { } else Modifier),
            ) {
                // The branches are checked in order: loading first, then a failure with no
                // sections, then no sections, then the board. An error that arrives after sections
                // are loaded falls through to the board column, so the section tabs stay usable.
                when {
                    // Skeleton tiles in place of a spinner during the first load.
                    isLoadingSections -> {
                        Column(
                            Modifier.fillMaxSize().padding(16.dp, 12.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            SkeletonPulse {
                                Box(
                                    Modifier
                                        .height(40.dp)
                                        .fillMaxWidth()
                                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(20.dp)),
                                )
                            }
                            TileGridSkeleton(
                                columns = 3,
                                rows = 4,
                                tileHeight = 96.dp,
                            )
                        }
                    }

                    // Only reached once loading has finished and no sections arrived, so a retry
                    // here goes to loadSections.
                    error != null && sections.isEmpty() -> ListErrorState(
                        title = "Stolovi nisu učitani",
                        message = error,
                        onRetry = retry,
                    )

                    sections.isEmpty() -> {
                        ListEmptyState(
                            icon = AppIcons.layers,
                            title = "Nema definisanih sekcija",
                            description = "Kreirajte ih u Raspored stolova na glavnom terminalu.",
                        )
                    }

                    else -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
                        // Counts only for the section whose statuses are loaded.
                        val count = if (error == null && statusesSectionId == selectedSectionId) {
                            // Stays null while another section's statuses are loading or after an
                            // error, so the switcher never shows counts from the wrong section.
                            sectionTakenCount(sectionTables, currentUserId)
                        } else {
                            null
                        }
                        SectionTabs(
                            sections = sections,
                            selectedSectionId = selectedSectionId,
                            count = count,
                            onSelect = viewModel::selectSection,
                            countScale = if (isTablet) TABLET_COUNT_SCALE else 1.0f,
                        )

                        // Color legend for the statuses present in the shown section.
                        if (error == null && statusesSectionId == selectedSectionId && sectionTables.isNotEmpty()) {
                            // Uses the same condition as boardReady apart from the sections
                            // loading flag, which cannot be true inside this branch.
                            StatusLegend(
                                entries = tableLegendEntries(sectionTables, currentUserId),
                                modifier = Modifier.padding(
                                    start = 18.dp,
                                    top = 6.dp,
                                    end = 18.dp,
                                    bottom = if (floorPlanActive) 6.dp else 0.dp,
                                ),
                                style = if (isTablet) {
                                    // On tablets the legend uses a larger text style, matching the
                                    // scaled section count.
                                    MaterialTheme.typography.bodyMedium
                                } else {
                                    MaterialTheme.typography.bodySmall
                                },
                            )
                        }

                        when {
                            // In this branch sections are present, so a status failure shows the
                            // error below the tabs and the retry refreshes the statuses.
                            error != null -> ListErrorState(
                                title = "Stolovi nisu učitani",
                                message = error,
                                onRetry = retry,
                            )

                            // Statuses of the newly selected section are still loading.
                            statusesSectionId != selectedSectionId -> TileGridSkeleton(
                                columns = 3,
                                rows = 4,
                                modifier = Modifier.padding(16.dp, 8.dp),
                                tileHeight = 96.dp,
                            )

                            // Statuses are loaded for this section but none match it.
                            sectionTables.isEmpty() -> {
                                ListEmptyState(
                                    icon = AppIcons.grid,
                                    title = "Nema stolova u ovoj sekciji.",
                                )
                            }

                            floorPlanActive -> {
                                // Non-null only while a target is being picked for a table
                                // transfer, so the plan can mark the chosen source table.
                                val fromTableId = (transferMode as? TablesViewModel.TransferMode.TableTransferTargetPicking)?.fromTableId
                                TablesFloorPlan(
                                    tables = sectionTables,
                                    currentUserId = currentUserId,
                                    transferSourceId = fromTableId,
                                    onTap = { table ->
                                        handleTap(
                                            table = table,
                                            transferMode = transferMode,
                                            currentUserId = currentUserId,
                                            readyCount = readyCounts[table.id] ?: 0,
                                            viewModel = viewModel,
                                            onOpenTable = onOpenTable,
                                            onPickUserTransfer = { userTransferTarget = it },
                                        )
                                    },
                                    readyCounts = readyCounts,
                                    dimmedIds = dimmedIds,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }

                            else -> {
                                // The grid cell spec is remembered per minimum cell size, so it is
                                // rebuilt only when the tile size changes.
                                val gridCells = remember(tileSize.minCell) {
                                    TableGridCells(tileSize.minCell)
                                }
                                LazyVerticalGrid(
                                    columns = gridCells,
                                    modifier = Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    // Keys by table id, so tile state and animations follow a
                                    // table when the name-ordered list shifts.
                                    items(sectionTables, key = { it.id }) { table ->
                                        val isUserTransferSource =
                                            (transferMode as? TablesViewModel.TransferMode.TableTransferTargetPicking)
                                                ?.fromTableId == table.id
                                        // isTransferSource is true only for the source table while
                                        // a target is being picked, using the same check as
                                        // fromTableId for the floor plan.
                                        TablesGridTile(
                                            table = table,
                                            currentUserId = currentUserId,
                                            readyCount = readyCounts[table.id] ?: 0,
                                            isTransferSource = isUserTransferSource,
                                            dimmed = table.id in dimmedIds,
                                            onTap = {
                                                handleTap(
                                                    table = table,
                                                    transferMode = transferMode,
                                                    currentUserId = currentUserId,
                                                    readyCount = readyCounts[table.id] ?: 0,
                                                    viewModel = viewModel,
                                                    onOpenTable = onOpenTable,
                                                    onPickUserTransfer = { userTransferTarget = it },
                                                )
                                            },
                                            onAcknowledge = { viewModel.acknowledgeReady(table.id) },
                                            tileSize = tileSize,
                                            compactForFloorPlan = false,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Drawn after the board inside the same Box, so the veil sits on top of it and takes
            // the taps.
            if (transferInFlight) TransferBusyOverlay()
        }
    }

    // The dialog stays composed as long as userTransferTarget is set. Cancel clears both the
    // target and any refusal message, so reopening starts clean.
    userTransferTarget?.let { target ->
        TransferUserDialog(
            fromTable = target,
            isBusy = transferInFlight,
            error = userTransferError,
            onCancel = {
                userTransferTarget = null
                viewModel.clearUserTransferError()
            },
            onPickDestination = { toUserId ->
                // One request at a time; the commit leaves transfer mode before the dialog closes,
                // and a refusal keeps the dialog open with its message.
                if (!viewModel.transferInFlight.value) {
                    // The flag is set synchronously before the launch. A second tap that arrives
                    // before the coroutine starts then fails the transferInFlight check and sends
                    // no duplicate request. The completion callback clears the target and closes
                    // the dialog.
                    viewModel.clearUserTransferError()
                    viewModel._transferInFlight.value = true
                    viewModel.viewModelScope.launch { viewModel.commitUserTransfer(toUserId, target) { userTransferTarget = null } }
                }
            },
        )
    }
}

/**
 * Shared by the floor plan and the grid so both give the same tap result. Each transfer mode maps
 * to exactly one view model call, and outside a transfer there is a priority order.
 */
internal fun handleTap(
    table: TableStatus,
    transferMode: TablesViewModel.TransferMode,
    currentUserId: Int,
    readyCount: Int,
    viewModel: TablesViewModel,
    onOpenTable: (TableStatus) -> Unit,
    onPickUserTransfer: (TableStatus) -> Unit,
) {
    when (transferMode) {
        // Ready items take priority over the lock check. For example, a table locked by another
        // user with readyCount 2 gets its items acknowledged rather than a lock notice.
        TablesViewModel.TransferMode.None -> when {
            // A table with ready items: the tap acknowledges them.
            readyCount > 0 -> viewModel.acknowledgeReady(table.id)
            // Locked by another user: only a notice, the table is not opened.
            table.lockedByUserId != null && table.lockedByUserId != currentUserId -> viewModel.notifyTableLockedByOther(table)
            else -> onOpenTable(table)
        }

        // Only tables the view model accepts can be picked for a user transfer.
        is TablesViewModel.TransferMode.UserTransferPicking -> {
            // acceptUserTransferTable decides eligibility. onPickUserTransfer is called only on
            // acceptance, and in this screen it opens the transfer dialog.
            if (viewModel.acceptUserTransferTable(table)) onPickUserTransfer(table)
        }

        is TablesViewModel.TransferMode.TableTransferSourcePicking -> viewModel.setTableTransferSource(table)

        is TablesViewModel.TransferMode.TableTransferTargetPicking -> viewModel.commitTableTransfer(table) {}
    }
}

/** Bottom hint row shown while a table is being picked for a transfer. */
@Composable
private fun TransferPickHint(text: String) {
    // Because this replaces the bottom bar, it pads for the navigation bar insets itself, which
    // keeps the text above the system navigation.
    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(16.dp, 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                AppIcons.info,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Dead-end hint with a cancel button. It replaces the bottom bar, so without the
 * button the user would have no way out of the transfer.
 */
@Composable
private fun TransferDeadEnd(text: String, onCancel: () -> Unit) {
    // It applies the same navigation bar insets as the pick hint, since it also takes the bottom
    // bar slot.
    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(16.dp, 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An amber tint with a matching border marks the message as a warning, separate from
            // the neutral pick hint.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(WebTone.AMBER.c500.copy(alpha = 0.10f))
                    .border(1.dp, WebTone.AMBER.c500.copy(alpha = 0.30f), RoundedCornerShape(12.dp))
                    .padding(14.dp, 12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    AppIcons.info,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = WebTone.AMBER.text,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            // Cancel fills the full width below the message and is the way out of a transfer
            // besides back and the close icon.
            OutlineActionButton(
                text = "Odustani",
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Veil with a centered spinner that swallows taps and hides the board from accessibility. */
@Composable
private fun TransferBusyOverlay() {
    // Having a pointer input makes the veil the hit target, so taps stop here and do not reach the
    // board beneath. The loop keeps awaiting events until the modifier leaves composition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background.copy(alpha = TRANSFER_BUSY_VEIL_ALPHA))
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) awaitPointerEvent()
                }
            }
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator() }
}

/** Single-line title of the top bar during a transfer. */
@Composable
internal fun TransferTitle(text: String) {
    // Limited to one line with an ellipsis, so a long transfer title cannot push the navigation
    // icon or actions out of the top bar.
    Text(
        text,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * Thin adapter from sections to switcher options. keepCountRoom is always set, so space for the
 * count is kept even when count is null.
 */
@Composable
private fun SectionTabs(
    sections: List<Section>,
    selectedSectionId: Int?,
    count: SectionCount?,
    onSelect: (Int) -> Unit,
    countScale: Float,
) {
    // The switcher can report a null selection, and this screen ignores it, so the selected
    // section never becomes empty from here.
    SectionSwitcher(
        options = sections.map { OptionItem(value = it.id, label = it.name) },
        selected = selectedSectionId,
        onSelect = { it?.let(onSelect) },
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 4.dp),
        count = count,
        keepCountRoom = true,
        countScale = countScale,
    )
}

/**
 * Taken/total count for the section switcher: taken is the sum of the "mine" and
 * "other" counts from [tableCounts]. Null for an empty section.
 */
internal fun sectionTakenCount(tables: Collection<TableStatus>, currentUserId: Int): SectionCount? {
    // An empty section gives null, so the switcher shows no count rather than 0/0.
    if (tables.isEmpty()) return null
    val counts = tableCounts(tables, currentUserId)
    // For example, 10 tables with 2 counted as mine and 3 as other give SectionCount(taken = 5,
    // total = 10).
    return SectionCount(taken = counts.mine + counts.other, total = tables.size)
}

/** True for a short landscape window, where the transfer actions move into the top bar. */
internal fun prenosInTopBar(widthDp: Int, heightDp: Int): Boolean =
    widthDp > heightDp && heightDp < PRENOS_BAR_MIN_HEIGHT_DP
