/*
 * Builds the Compose UI for picking a customer during a sale: a full-screen dialog with a search
 * field, a scrollable list and an add button, plus form dialogs for creating or editing a buyer.
 * The search text lives in state owned by CustomerSelectionDialog. It is either sent to onSearch
 * after a 500 ms pause or used to filter the given customers locally by name or identification
 * number. The add and edit dialogs each keep one ContactFormViewModel, wrap ContactFormScreen in
 * FullScreenFormDialog, and read the saved contact from the view model's state when the form
 * reports a save. FullScreenFormDialog chooses how to pad for system insets depending on the API
 * level.
 */
package me.jalvavia.ui.sales.compose

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.delay
import me.jalvavia.JalvaViaApplication
import me.jalvavia.R
import me.jalvavia.data.model.Contact
import me.jalvavia.ui.common.AlignDialogWindowUnderStatusBar
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.FullScreenDialog
import me.jalvavia.ui.common.KeyboardDismissButton
import me.jalvavia.ui.common.rememberDialogBottomCoverPx
import me.jalvavia.ui.common.statusBarClearanceForPopup
import me.jalvavia.ui.common.useIsOffline
import me.jalvavia.ui.contacts.BuyerEditOutcome
import me.jalvavia.ui.contacts.BuyerEditRequest
import me.jalvavia.ui.contacts.ContactFormScreen
import me.jalvavia.ui.contacts.ContactFormViewModel
import me.jalvavia.ui.contacts.PartnerAvatar
import me.jalvavia.ui.contacts.facts
import me.jalvavia.ui.contacts.resolveBuyerSaveTarget
import me.jalvavia.util.log.FileLogger

// Visina reda imena kupca relativno na veličinu fonta.
const val CUSTOMER_NAME_LEADING = 1.25f

/**
 * Chooses between remote and local search based on whether onSearch is given, and controls the add
 * button with canAddCustomer, which disables it and shows a reason text below it.
 */
@Composable
internal fun CustomerSelectionDialog(
    customers: List<Contact> = emptyList(),
    onCustomerSelected: (Contact) -> Unit,
    onAddNewCustomer: () -> Unit,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    onSearch: ((String) -> Unit)? = null,
    maxWidth: Dp? = null,
    uiScale: Float = 1f,
    canAddCustomer: Boolean = true,
) {
    // The MutableState object is kept as well as the delegated variable so the same state can be
    // handed to the list content, not just its current value.
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    // Dugme "Dodaj novog kupca" ostaje vidljivo, ali se gasi bez `contacts:create`; razlog se loguje.
    LaunchedEffect(canAddCustomer) {
        // The effect is keyed on canAddCustomer, so this logs on first composition and again each
        // time the flag turns false.
        if (!canAddCustomer) {
            FileLogger.i("CustomerSelection", "Dodaj novog kupca off: the user lacks contacts:create — shown with the reason")
        }
    }

    // Pretraga preko `onSearch` sa debounce-om od 500ms; bez `onSearch` filtrira se lokalno ispod.
    LaunchedEffect(searchQuery) {
        // Each change of searchQuery cancels the running effect and its pending delay. Only a
        // query left unchanged for 500 ms reaches onSearch; typing "a" then "ab" within 300 ms
        // sends only "ab". The empty initial query is also sent once, 500 ms after the dialog
        // opens.
        onSearch?.let {
            delay(500)
            it(searchQuery)
        }
    }

    // UI skaliranje
    val padding = (16 * uiScale).dp
    // All sizes scale linearly with uiScale; at 1.5 the values become 24 dp, 18 dp and 78 dp.
    val smallPadding = (12 * uiScale).dp
    val buttonHeight = (52 * uiScale).dp

    // Lokalni filter samo kad nema `onSearch`; inače se lista prikazuje kakva je stigla.
    val filteredCustomers = remember(searchQuery, customers) {
        // The list is returned unchanged when search is remote or the query is blank, so
        // whitespace-only input shows every customer.
        if (onSearch != null || searchQuery.isBlank()) {
            customers
        } else {
            // Matching is a case-insensitive substring test, so "ana" matches "Ana Marić". A null
            // identificationNumber gives null, and the `== true` check turns that into no match.
            customers.filter { customer ->
                customer.name.contains(searchQuery, ignoreCase = true) ||
                    customer.identificationNumber?.contains(searchQuery, ignoreCase = true) == true
            }
        }
    }

    // Everything below is the dialog's content, laid out top to bottom in this order.
    FullScreenDialog(onBack, true, maxWidth) {
        // Header
        PaymentDialogHeader(
            title = stringResource(R.string.customer_select_title),
            onClose = onDismiss,
            uiScale = uiScale,
            onBack = onBack,
        )

        Spacer(modifier = Modifier.height(padding))

        CustomerSearchBar(
            query = searchQuery,
            onQueryChange = { searchQuery = it },
            uiScale = uiScale,
        )

        Spacer(modifier = Modifier.height(padding))

        // Customer List
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // The list content is built as a function and then invoked with this LazyColumn's
            // scope. weight(1f) gives the list all the height left between the search bar and the
            // add button.
            CustomerSelectionDialogListContent(
                filteredCustomers = filteredCustomers,
                onCustomerSelected = onCustomerSelected,
                uiScale = uiScale,
                searchQuery = searchQueryState,
            )(this)
        }

        Spacer(modifier = Modifier.height(smallPadding))

        // Add New Customer Button; bez dozvole je ugašeno, a ispod se prikazuje razlog.
        OutlinedButton(
            onClick = onAddNewCustomer,
            modifier = Modifier
                .fillMaxWidth()
                .height(buttonHeight),
            enabled = canAddCustomer,
            shape = MaterialTheme.shapes.large,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.primary,
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            // The button content is produced as a function and run with the button's RowScope as
            // receiver.
            CustomerSelectionDialogAddButtonContent(canAddCustomer = canAddCustomer, uiScale = uiScale)(this)
        }
        // The reason is shown as separate text under the button, because a disabled button's own
        // content does not explain why it is off.
        if (!canAddCustomer) {
            Text(
                text = "Nemate dozvolu za dodavanje partnera.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/**
 * Search bar za kupce.
 */
@Composable
internal fun CustomerSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    uiScale: Float = 1f,
) {
    // The keyboard controller may be null, so it is used only through safe calls below.
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Fokus polja određuje prikaz dugmeta za zatvaranje tastature.
    val interactionSource = remember { MutableInteractionSource() }
    // Focus is observed only because this same interactionSource is also passed to the text field
    // below; without that, isFocused would stay false and the dismiss button would never appear.
    val isFocused by interactionSource.collectIsFocusedAsState()
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.customer_search_placeholder)) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {

                // ClearQuery row
                if (query.isNotEmpty()) {
                    // The clear button exists only while there is text. On tap it builds an action
                    // from the change callback, keyboard controller and focus manager and runs it
                    // immediately.
                    IconButton(
                        onClick = { CustomerSearchBarClearAction(onQueryChange, keyboardController, focusManager)() },
                    ) { Icon(AppIcons.close, contentDescription = null) }
                }

                // ← closes keyboard
                KeyboardDismissButton(visible = isFocused)
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(
            onDone = {
                keyboardController?.hide()
                focusManager.clearFocus()
            },
        ),
        singleLine = true,
        interactionSource = interactionSource,
        shape = MaterialTheme.shapes.large,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
            disabledContainerColor = MaterialTheme.colorScheme.surface,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outline,
        ),
    )
}

/**
 * Jedan red u listi kupaca: avatar, ime i sekundarni red sa `facts()`.
 */
@Composable
internal fun CustomerListItem(
    customer: Contact,
    onClick: () -> Unit,
    uiScale: Float = 1f,
) {
    // clickable comes before padding, so the horizontal padding is also part of the tap area. The
    // row is at least 64 dp tall at scale 1 and grows for two-line names.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = (64 * uiScale).dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PartnerAvatar(
            initials = customer.initials,
            size = (40 * uiScale).dp,
        )
        // weight(1f) lets the text column take the width left after the avatar and spacing, which
        // makes ellipsis apply before the row overflows.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The line height is the font size times CUSTOMER_NAME_LEADING; at uiScale 1 that is
            // 15 × 1.25 = 18.75 sp.
            Text(
                text = customer.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = (15 * uiScale).sp,
                fontWeight = FontWeight.Medium,
                lineHeight = (15 * CUSTOMER_NAME_LEADING * uiScale).sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // An empty facts string leaves out the second line, so such a row shows only the name.
            val facts = customer.facts()
            if (facts.isNotEmpty()) {
                Text(
                    text = facts,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = (12 * uiScale).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Forma za dodavanje novog kupca preko `ContactFormScreen`.
 */
@Composable
internal fun AddCustomerFormDialog(
    onCustomerCreated: (Contact) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember without keys creates the view model once, built without a contact id, and keeps it
    // across recompositions. On save, the contact is passed on only if the state has a
    // savedContact, but the dialog closes either way.
    val formViewModel = remember { ContactFormViewModel(contactId = null) }
    FullScreenFormDialog(onDismiss) {
        ContactFormScreen(
            viewModel = formViewModel,
            onSave = {
                formViewModel.uiState.value.savedContact?.let(onCustomerCreated)
                onDismiss()
            },
            onBack = onDismiss,
        )
    }
}

/**
 * Forma za izmjenu kupca preko `ContactFormScreen`; ishod izmjene ide kroz `onEdited`.
 */
@Composable
internal fun EditBuyerFormDialog(
    buyer: Contact,
    onEdited: (Contact, BuyerEditOutcome) -> Unit,
    onDismiss: () -> Unit,
) {
    // Cilj snimanja zavisi od dozvole `contacts:update` i mrežnog stanja.
    val isOffline = useIsOffline()
    // Both the update permission and the offline flag are read once, when the view model is first
    // created. A later change in connectivity does not change the save target chosen here.
    val viewModel = remember {
        // The result decides, together with isOffline, which target resolveBuyerSaveTarget returns
        // for the edit request.
        val canEdit = JalvaViaApplication.instance.sessionManager.hasScope("contacts:update")
        ContactFormViewModel(
            contactId = buyer.id,
            buyerEdit = BuyerEditRequest(
                buyer = buyer,
                target = resolveBuyerSaveTarget(
                    canUpdatePartner = canEdit,
                    isOffline = isOffline,
                ),
            ),
        )
    }
    FullScreenFormDialog(onDismiss) {
        // If the view model records no buyerOutcome, the callback receives SavedToPartner(true) by
        // default. Nothing is reported when savedContact is null, yet the dialog still closes.
        ContactFormScreen(
            viewModel = viewModel,
            onSave = {
                viewModel.uiState.value.savedContact?.let { updated ->
                    onEdited(
                        updated,
                        viewModel.uiState.value.buyerOutcome ?: BuyerEditOutcome.SavedToPartner(true),
                    )
                }
                onDismiss()
            },
            onBack = onDismiss,
        )
    }
}

/**
 * Fullscreen dijalog za forme: decorFitsSystemWindows=false pušta sadržaj iza sistemskih traka,
 * pa se padding za insete primjenjuje unutar dijaloga.
 */
@Composable
private fun FullScreenFormDialog(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the dialog fill the screen width instead of the
    // platform's narrower default.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Runs before the inset handling below.
        AlignDialogWindowUnderStatusBar()
        // Na API 30+ insete podešava prozor dijaloga; ispod toga statičan padding uz potrošene
        // sistemske i ime insete.
        val imeModifier: Modifier
        // The branch is fixed by the device's API level, so the same device always takes the same
        // path.
        if (Build.VERSION.SDK_INT >= 30) {
            // The dialog window is found through the view's parent. If that parent is not a
            // DialogWindowProvider, the window is null and the side effect does nothing.
            val window = (LocalView.current.parent as? DialogWindowProvider)?.window
            // SideEffect runs after every successful composition, so the window flag is set again
            // on each recomposition.
            SideEffect {
                window?.let { androidx.core.view.WindowCompat.setDecorFitsSystemWindows(it, false) }
            }
            // On this path the padding follows live status bar and keyboard insets, so content
            // moves up as the keyboard opens.
            imeModifier = Modifier.statusBarsPadding().imePadding()
        } else {
            // Density is needed to turn the pixel bottom cover into dp; for example, 120 px at
            // density 3 becomes 40 dp.
            val density = LocalDensity.current
            // Below API 30 the bottom padding comes from this remembered pixel value rather than
            // from the keyboard inset.
            val bottomPx = rememberDialogBottomCoverPx()
            // System bar and IME insets are consumed first, so inset-aware modifiers inside the
            // content do not add the same padding again on top of the fixed values.
            imeModifier = Modifier
                .consumeWindowInsets(WindowInsets.systemBars.union(WindowInsets.ime))
                .padding(
                    top = statusBarClearanceForPopup(),
                    bottom = with(density) { bottomPx.toDp() },
                )
        }
        // The Surface fills the whole dialog with the background color, including areas behind the
        // system bars, while only the inner Column is padded.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // The chosen inset modifier is applied here, so every form shown by this dialog lays
            // out inside the padded area.
            Column(modifier = imeModifier) {
                content()
            }
        }
    }
}
