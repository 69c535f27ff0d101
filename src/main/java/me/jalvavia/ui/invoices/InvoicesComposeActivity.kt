package me.jalvavia.ui.invoices

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import me.jalvavia.JalvaViaApplication
import me.jalvavia.R
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.sync.InvoiceEmailEvents
import me.jalvavia.data.sync.OriginalInvoiceResolver
import me.jalvavia.ui.auth.compose.theme.SavedLookTheme
import me.jalvavia.ui.common.AtlasDialog
import me.jalvavia.ui.common.BaseComposeActivity
import me.jalvavia.ui.common.FullScreenDialog
import me.jalvavia.ui.common.guardAdminPage
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.ui.common.useIsOffline
import me.jalvavia.util.log.FileLogger

/** Računi: the invoice list and the receipts opened from it; [forContact] opens it for one partner. */
class InvoicesComposeActivity : BaseComposeActivity() {
    companion object {
        private const val EXTRA_CONTACT_ID = "contact_id"
        private const val EXTRA_CONTACT_NAME = "contact_name"
        private const val EXTRA_INVOICE_ID = "invoice_id"

        /** The list narrowed to partner [customerId]; with [invoiceId] that receipt opens on top of it. */
        fun forContact(context: Context, customerId: Int, partnerName: String?, invoiceId: Int? = null): Intent =
            Intent(context, InvoicesComposeActivity::class.java)
                .putExtra(EXTRA_CONTACT_ID, customerId)
                .putExtra(EXTRA_CONTACT_NAME, partnerName)
                .apply { if (invoiceId != null) putExtra(EXTRA_INVOICE_ID, invoiceId) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!guardAdminPage { it.racuni != false }) return
        setContent {
            SavedLookTheme {
                InvoicesNavHost(
                    onNavigateBack = { finish() },
                    contactId = intent.getIntExtra(EXTRA_CONTACT_ID, -1).takeIf { it >= 0 },
                    contactName = intent.getStringExtra(EXTRA_CONTACT_NAME),
                    openInvoiceId = intent.getIntExtra(EXTRA_INVOICE_ID, -1).takeIf { it >= 0 },
                )
            }
        }
    }
}

@Composable
fun InvoicesNavHost(
    onNavigateBack: () -> Unit,
    contactId: Int? = null,
    contactName: String? = null,
    openInvoiceId: Int? = null,
) {
    val listViewModel = viewModel<InvoiceListViewModel>()

    // Opened for a given contact: filter the list to that contact.
    LaunchedEffect(contactId) {
        // With no contactId the list is left unfiltered.
        contactId?.let { listViewModel.showContact(it, contactName) }
    }

    // Receipts push onto this stack: the list shows underneath, and back steps out
    // one level at a time.
    val navStack = remember { mutableStateListOf<InvoiceNavEntry>() }

    // On a tablet the receipt is a dialog over the list, on a phone a page.
    val presentation = receiptPresentation(isTabletScreen())
    val compactReceipt = receiptSummaryCompact(
        presentation,
        LocalConfiguration.current.screenHeightDp.dp,
    )
    // Keyed on both values, so this logs again only when the presentation or the compact flag
    // changes.
    LaunchedEffect(presentation, compactReceipt) {
        if (presentation == ReceiptPresentation.DIALOG) {
            FileLogger.i(
                "InvoicesNavHost",
                "Receipts open as a dialog over the list (tablet)" +
                    if (compactReceipt) ", the amount card compact (a window under 640 dp tall)" else "",
            )
        }
    }

    // True once a receipt was opened with nothing underneath it; closing that receipt
    // then leaves the screen instead of showing the list.
    val openedOnReceipt = remember { mutableStateOf(false) }

    // Set by the receipt while a tap outside the dialog must not close it.
    val dialogHeld = remember { mutableStateOf(false) }

    val coroutineScope = rememberCoroutineScope()
    val isOffline = useIsOffline()
    val loadingOriginal = remember { mutableStateOf(false) }
    val terminalId = JalvaViaApplication.instance.sessionManager.getTerminalId()

    // Route notification tap: if openInvoiceId is provided, fetch and push the invoice detail
    LaunchedEffect(openInvoiceId) {
        // Without an id nothing is routed. If the lookup yields null, no receipt opens and the
        // list stays.
        openInvoiceId?.let { invoiceId ->
            listViewModel.getInvoiceById(invoiceId) { invoice ->
                if (invoice != null) {
                    // The size check runs after the push. Size 1 means the list was empty
                    // underneath. If the receipt collapsed onto an existing entry, or sits above
                    // others, the flag stays false.
                    openOnStack(navStack, InvoiceNavEntry(invoice))
                    // Nothing underneath this receipt: closing it leaves the screen.
                    if (navStack.size == 1) openedOnReceipt.value = true
                }
            }
        }
    }

    // While receipts are open, the system back pops one of them.
    BackHandler(enabled = navStack.isNotEmpty()) { navStack.popReceipt() }

    // Invoice email send results.
    val context = LocalContext.current
    // Keyed on Unit, so there is one collector for as long as this composable is shown. It is
    // cancelled when the composable leaves composition.
    LaunchedEffect(Unit) {
        InvoiceEmailEvents.results.collect(SendEmailResultCollector(context))
    }

    // The receipt's content, rendered as a page in place of the list on a phone and
    // inside the dialog on a tablet.
    val renderReceipt: @Composable (InvoiceNavEntry, ReceiptPresentation, Int) -> Unit = { entry, shownAs, depth ->
        val onBack: () -> Unit = {
            if (shownAs == ReceiptPresentation.PAGE) {
                // As a page, back only pops. The list appears once the stack is empty.
                navStack.popReceipt()
            } else {
                stepBackInDialog(navStack, presentation, onNavigateBack, openedOnReceipt)
            }
        }
        val openOriginal: (String) -> Unit = { reference ->
            if (isOffline) {
                Toast.makeText(context, R.string.invoice_detail_original_offline, Toast.LENGTH_LONG).show()
            } else {
                // The loading flag is set and cleared around the suspending load in the
                // composable's scope, so the blocking dialog covers the whole fetch.
                coroutineScope.launch {
                    loadingOriginal.value = true
                    val original = loadOriginalInvoice(reference)
                    loadingOriginal.value = false
                    if (original != null) {
                        openOnStack(navStack, InvoiceNavEntry(original))
                    } else {
                        Toast.makeText(context, R.string.invoice_detail_original_failed, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        val openLinked: (InvoiceListResponse, Boolean) -> Unit = { invoice, fromRoom ->
            openOnStack(navStack, InvoiceNavEntry(invoice, fromRoom))
        }
        val refresh: () -> Unit = { listViewModel.refresh() }
        val closeDialog: () -> Unit = {
            closeReceiptDialog(navStack, presentation, onNavigateBack, openedOnReceipt)
        }
        val holdDialog: (Boolean) -> Unit = { dialogHeld.value = it }
        InvoiceDetailScreen(
            entry.invoice,
            terminalId,
            onBack,
            openOriginal,
            openLinked,
            refresh,
            entry.fromRoom,
            shownAs,
            closeDialog,
            depth > 1,
            holdDialog,
            // The compact amount card only applies inside the dialog.
            compactReceipt && shownAs == ReceiptPresentation.DIALOG,
        )
    }
    // Equal depth counts as forward, so replacing the top entry without changing depth still
    // slides in from the right. Only a shallower target, a pop or a collapse, slides in from the
    // left.
    val slide: AnimatedContentTransitionScope<InvoiceNavState>.() -> ContentTransform = {
        if (targetState.depth >= initialState.depth) {
            slideInHorizontally { it } togetherWith slideOutHorizontally { -it }
        } else {
            slideInHorizontally { -it } togetherWith slideOutHorizontally { it }
        }
    }

    when (presentation) {
        ReceiptPresentation.PAGE -> {
            // The target combines depth and top entry, so the slide direction follows the stack
            // size. A null entry means the stack is empty and the list shows.
            AnimatedContent(
                targetState = InvoiceNavState(navStack.size, navStack.lastOrNull()),
                transitionSpec = slide,
                label = "invoice_navigation",
            ) { state ->
                val entry = state.entry
                if (entry != null) {
                    renderReceipt(entry, ReceiptPresentation.PAGE, state.depth)
                } else {
                    InvoiceListScreen(
                        viewModel = listViewModel,
                        onNavigateBack = onNavigateBack,
                        onInvoiceClick = { invoice -> openOnStack(navStack, InvoiceNavEntry(invoice, invoice.outboxId != null)) },
                    )
                }
            }
        }
        ReceiptPresentation.DIALOG -> {
            InvoiceListScreen(
                viewModel = listViewModel,
                onNavigateBack = onNavigateBack,
                onInvoiceClick = { openOnStack(navStack, InvoiceNavEntry(it, it.outboxId != null)) },
            )
            // The title's width is measured here and handed to the dialog.
            val titleText = stringResource(R.string.invoices_title)
            val titleStyle = MaterialTheme.typography.titleLarge
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // Keyed on text, style and density, so the title is measured again only when one of
            // them changes.
            val titleWidth = remember(titleText, titleStyle, density) {
                with(density) { measurer.measure(titleText, titleStyle).size.width.toDp() }
            }
            // The dialog exists only while the stack holds an entry, so emptying the stack is what
            // closes it.
            if (navStack.isNotEmpty()) {
                FullScreenDialog(
                    onDismissRequest = {
                        closeReceiptDialog(navStack, presentation, onNavigateBack, openedOnReceipt)
                    },
                    dismissible = !dialogHeld.value,
                    maxWidth = ReceiptDialogMaxWidth,
                    listColumnWidth = true,
                    pageTitleWidth = titleWidth,
                    shortWindowMargins = true,
                ) {
                    // Back inside the dialog steps out one receipt at a time.
                    BackHandler { stepBackInDialog(navStack, presentation, onNavigateBack, openedOnReceipt) }
                    // This is rebuilt on every recomposition from the same stack the page path
                    // uses, so the dialog animates with the same depth rule.
                    val walkState = InvoiceNavState(navStack.size, navStack.lastOrNull())
                    AnimatedContent(
                        targetState = walkState,
                        modifier = Modifier.fillMaxSize(),
                        transitionSpec = { slide() },
                        label = "invoice_dialog_navigation",
                    ) { state ->
                        state.entry?.let { renderReceipt(it, ReceiptPresentation.DIALOG, state.depth) }
                    }
                }
            }
        }
    }

    // Blocking progress while the original invoice loads.
    if (loadingOriginal.value) {
        // An empty dismiss handler and dismissible = false keep this up until loadingOriginal
        // turns false.
        AtlasDialog(
            title = stringResource(R.string.invoice_detail_loading_original),
            onDismissRequest = {},
            message = null,
            dismissible = false,
            content = InvoicesComposeActivityLambdas.loadingSpinner,
        )
    }
}

/**
 * Opens [entry] on the stack. When the receipt is already open further down, the
 * levels above it are dropped instead of pushing it again, and that is logged.
 */
internal fun openOnStack(navStack: SnapshotStateList<InvoiceNavEntry>, entry: InvoiceNavEntry) {
    // A non-null result is the number of levels dropped. After the drop, navStack.size is the
    // depth at which the receipt already sat, which is what the log reports.
    val collapsed = navStack.openReceipt(entry)
    if (collapsed != null) {
        FileLogger.i(
            "InvoicesNavHost",
            "Linked receipt already open at depth ${navStack.size}: dropped $collapsed level(s) above it instead of pushing",
        )
    }
}

/**
 * Leaves the screen when [receiptCloseFinishes] says this close ends it.
 */
private fun leaveIfOpenedOnReceipt(
    presentation: ReceiptPresentation,
    navStack: SnapshotStateList<InvoiceNavEntry>,
    onNavigateBack: () -> Unit,
    openedOnReceipt: MutableState<Boolean>,
) {
    // Stays on the list unless the presentation, the openedOnReceipt flag and an empty stack
    // together say this close ends the screen.
    if (!receiptCloseFinishes(presentation, openedOnReceipt.value, navStack.isEmpty())) return

    FileLogger.i(
        "InvoicesNavHost",
        "Receipt opened from a partner page closed: back to the partner page, not the filtered list (tablet)",
    )
    onNavigateBack()
}

/**
 * Empties the stack, which closes the dialog, then leaves the screen if that close ends it.
 */
internal fun closeReceiptDialog(
    navStack: SnapshotStateList<InvoiceNavEntry>,
    presentation: ReceiptPresentation,
    onNavigateBack: () -> Unit,
    openedOnReceipt: MutableState<Boolean>,
) {
    // Clear first: receiptCloseFinishes is given navStack.isEmpty(), so leaving before the clear
    // would see a non-empty stack and never leave the screen.
    navStack.clear()
    leaveIfOpenedOnReceipt(presentation, navStack, onNavigateBack, openedOnReceipt)
}

/**
 * One step out of the dialog. Only when a receipt was actually popped may the screen
 * be left as well.
 */
internal fun stepBackInDialog(
    navStack: SnapshotStateList<InvoiceNavEntry>,
    presentation: ReceiptPresentation,
    onNavigateBack: () -> Unit,
    openedOnReceipt: MutableState<Boolean>,
) {
    // Only a pop that removed an entry may leave. If the stack was already empty, nothing is
    // popped and the screen is not left, so a second back press can't trigger onNavigateBack
    // twice.
    if (navStack.isNotEmpty()) {
        navStack.popReceipt()
        leaveIfOpenedOnReceipt(presentation, navStack, onNavigateBack, openedOnReceipt)
    }
}

/** The original of a corrective invoice, looked up by its IKOF; null when it can't be had. */
private suspend fun loadOriginalInvoice(ikof: String): InvoiceListResponse? =
    (OriginalInvoiceResolver.resolve(ikof, false) as? OriginalInvoiceResolver.Result.Found)?.invoice
