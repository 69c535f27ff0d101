/*
 * Shows the add-or-edit form for a partner, backed by ContactFormViewModel: every field reads its
 * value from uiState and writes back through a matching viewModel update call. A tap on save first
 * runs the local check firstFormRefusal. If a field fails, the view scrolls to it and focuses it
 * instead of saving; if none fails, saving is handed to viewModel.save, and onSave runs once the
 * state reports saveSuccess. The screen width, through partnerFormLayout, decides whether fields
 * are stacked or placed side by side in weighted rows. The same field lambdas are reused in both
 * cases. CRPS lookup results appear as a status row under the basic fields, and newly filled
 * fields get an animated border.
 */
package me.jalvavia.ui.contacts

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch
import me.jalvavia.data.model.COUNTRIES
import me.jalvavia.data.model.CrpsField
import me.jalvavia.data.model.CrpsPrefillStatus
import me.jalvavia.data.model.IdentificationType
import me.jalvavia.ui.auth.compose.theme.themedTopAppBarColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.AtlasTextField
import me.jalvavia.ui.common.BandTone
import me.jalvavia.ui.common.BottomActionBar
import me.jalvavia.ui.common.DiscardChangesDialog
import me.jalvavia.ui.common.FormSection
import me.jalvavia.ui.common.FormSkeleton
import me.jalvavia.ui.common.ListErrorState
import me.jalvavia.ui.common.PickerField
import me.jalvavia.ui.common.SectionLabel
import me.jalvavia.ui.common.TopBarHairline
import me.jalvavia.ui.common.atlasListWidth
import me.jalvavia.ui.common.dismissKeyboardOnTapOutside
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.ui.common.rememberBandColors
import me.jalvavia.ui.common.rememberKeyboardOpen
import me.jalvavia.ui.common.useIsOffline
import me.jalvavia.ui.settings.ChoiceRow
import me.jalvavia.ui.settings.ChoiceSheet
import me.jalvavia.util.IdentificationValidator
import me.jalvavia.util.isValidEmail
import me.jalvavia.util.log.FileLogger
import me.jalvavia.util.searchFoldMatches

/**
 * Placeholder hints for the address fields. They are internal, so other code in the module can
 * show the same examples.
 */
internal const val PARTNER_HINT_STREET = "npr. Njegoševa 12"
internal const val PARTNER_HINT_CITY = "npr. Podgorica"
internal const val PARTNER_HINT_POSTAL = "npr. 81000"
/**
 * Body of the info tooltip on the VAT field, shown through FieldInfo.
 */
private const val SECONDARY_VAT_NUMBER_INFO = "Dodatni PDV broj kupca, koji se štampa na računu kao informacija o kompaniji. Ne šalje se Poreskoj upravi — za fiskalizaciju se uvijek koristi „Identifikacioni broj”."

/**
 * idNumberLine returns this when the tax card number equals the identification number. It then
 * appears under the ID field, and it also blocks saving, because idNumberLine's result is passed
 * to firstFormRefusal as the ID error.
 */
internal const val ID_NUMBER_IS_TAX_CARD = "Ovo je broj diplomatske kartice — ovdje upišite broj pasoša."

/**
 * Used both as the tax card field label and as the title of its info tooltip.
 */
internal const val TAX_CARD_LABEL = "Diplomatska kartica"

internal const val TAX_CARD_HINT = "npr. 123-45-6789"

/**
 * Tooltip body for the tax card field, shown through FieldInfo.
 */
internal const val TAX_CARD_INFO = "Broj poreske identifikacione kartice koju Uprava prihoda i carina izdaje diplomatama. Kupac sa karticom plaća bez PDV-a (stopa 0%, član 25). Kartica se šalje poreskoj uz pasoš, ne umjesto njega."

/**
 * Target border colour for fields that CRPS has just filled, and the text colour of the CRPS
 * "found" line.
 */
internal val CRPS_SUCCESS = Color(0xFF16A34A)

/**
 * Colour of the icon and text that mark a subject deregistered in CRPS.
 */
private val CRPS_WARNING = Color(0xFFD97706)

/**
 * onSave runs after the view model reports a successful save. onBack runs for Cancel, for a clean
 * back press, or after the user confirms discarding changes.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ContactFormScreen(
    viewModel: ContactFormViewModel,
    onSave: () -> Unit,
    onBack: () -> Unit
) {
    // Collecting the view model's state flow recomposes the whole screen on every emitted change,
    // so every derived value below is recomputed from the latest state.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val pickingCountryState = remember { mutableStateOf(false) }
    var pickingCountry by pickingCountryState
    // Keyed on the flag, so the effect runs only when saveSuccess changes value, and onSave fires
    // once per false-to-true change rather than on every recomposition.
    LaunchedEffect(uiState.saveSuccess) {
        if (uiState.saveSuccess) onSave()
    }
    // These focus flags hold back the email error while the user is still typing in that field;
    // the onFocusChanged modifiers on the email fields update them.
    val emailFocusedState = remember { mutableStateOf(false) }
    val secondaryEmailFocusedState = remember { mutableStateOf(false) }
    // A blank email counts as valid, so the field is optional. Only non-blank text that fails
    // isValidEmail is marked invalid.
    val emailInvalid = uiState.email.isNotBlank() && !isValidEmail(uiState.email)
    val secondaryEmailInvalid = uiState.secondaryEmail.isNotBlank() && !isValidEmail(uiState.secondaryEmail)

    // Focus and bring-into-view requesters are paired per field so that a refused save can scroll
    // to the failing field and focus it. The type picker has a view requester but no focus
    // requester.
    val nameFocus = remember { FocusRequester() }
    val idFocus = remember { FocusRequester() }
    val emailFocus = remember { FocusRequester() }
    val secondaryEmailFocus = remember { FocusRequester() }
    val nameView = remember { BringIntoViewRequester() }
    val idView = remember { BringIntoViewRequester() }
    val typeView = remember { BringIntoViewRequester() }
    val emailView = remember { BringIntoViewRequester() }
    val secondaryEmailView = remember { BringIntoViewRequester() }

    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Whether the soft keyboard is open. It decides whether a refusal message stays in the bottom
    // bar, and it is passed on to BottomActionBar.
    val keyboardOpen = rememberKeyboardOpen()
    // Dirty state comes from the view model. It gates the save button and decides whether leaving
    // needs confirmation.
    val dirty = uiState.isDirty
    var confirmDiscard by remember { mutableStateOf(false) }

    // Nesačuvane izmjene traže potvrdu prije izlaska.
    val leave = {
        if (dirty && !uiState.isSaving) confirmDiscard = true else onBack()
    }
    // System back is intercepted only while there are unsaved changes and no save is running,
    // which matches the top-bar back action. Otherwise back falls through to the default handling.
    BackHandler(enabled = dirty && !uiState.isSaving) { confirmDiscard = true }

    // Evaluated on every recomposition. Only the first failing check is returned, so fields are
    // reported one at a time in the order firstFormRefusal tests them. For example, with a blank
    // name and an invalid email, the refusal is NAME.
    val refusal = firstFormRefusal(
        uiState.name,
        uiState.identificationType,
        uiState.identificationNumber,
        idNumberLine(uiState.idNumberError, uiState.identificationNumber, uiState.taxCardNumber),
        emailInvalid,
        secondaryEmailInvalid
    )
    // Polje na koje se skrola i fokusira kad se čuvanje odbije.
    val missing: Pair<BringIntoViewRequester, FocusRequester?>? = when (refusal?.problem) {
        // Each problem maps to the requesters of its field; the pair is non-null exactly when the
        // form would refuse a save.
        FormProblem.NAME -> nameView to nameFocus
        // The type picker cannot take text focus, so its focus part is null and attemptSave hides
        // the keyboard instead of showing it.
        FormProblem.TYPE -> typeView to null
        FormProblem.ID_NUMBER -> idView to idFocus
        FormProblem.EMAIL -> emailView to emailFocus
        FormProblem.SECONDARY_EMAIL -> secondaryEmailView to secondaryEmailFocus
        null -> null
    }
    // Stays true once a save has been refused, and only attemptSave sets it. From then on, a blank
    // name, a missing type or a blank ID number is drawn as an error.
    val showRequiredState = remember { mutableStateOf(false) }
    var showRequired by showRequiredState
    // The message from the most recent refused save attempt; null when there is none, or once it
    // no longer matches the current refusal.
    var refusedMessage by remember { mutableStateOf<String?>(null) }
    // When the current refusal changes, because the user fixed the field or a different check now
    // fails, the stored message is cleared so stale text leaves the bottom bar. If the message is
    // unchanged, it is kept.
    LaunchedEffect(refusal?.message) {
        if (refusal?.message != refusedMessage) refusedMessage = null
    }
    // For example, if a save was refused for a blank name, the keyboard is open and the name is
    // still blank, the bar keeps that message. Closing the keyboard or typing a name yields null,
    // and the bar falls back to the next message.
    val refusedBarLine = refusedSaveBarLine(refusedMessage, refusal?.message, keyboardOpen)
    // Used only by the keyboard Done action. The save button does not check missing, so tapping it
    // with an invalid form goes through the refusal path in attemptSave.
    val canSave = missing == null && dirty && !uiState.isSaving

    // Either saves, or explains why it cannot: it turns on the required-field errors, stores the
    // refusal text for the bottom bar, and moves to the failing field.
    val attemptSave = {
        if (missing == null) {
            // The view model is asked to save only when no local check fails; its own errors come
            // back through uiState.error.
            viewModel.save()
        } else {
            showRequired = true
            refusedMessage = refusal?.message
            FileLogger.i("ContactFormScreen", "Save refused in the form — ${refusal?.problem}")
            // bringIntoView suspends, so it runs in a coroutine. Scrolling happens before focusing
            // so the field is already visible when the keyboard opens.
            scope.launch {
                missing.first.bringIntoView()
                val focus = missing.second
                if (focus != null) {
                    focus.requestFocus()
                    // The keyboard controller can be null, which the safe call allows for. Showing
                    // it explicitly opens the keyboard for the newly focused field.
                    keyboard?.show()
                } else {
                    keyboard?.hide()
                }
            }
        }
    }
    // The Done key clears focus first, which also lets any pending email error appear. It saves
    // only when canSave holds; otherwise nothing else happens and no refusal message is set.
    val doneSaves = KeyboardActions(onDone = {
        focusManager.clearFocus()
        if (canSave) viewModel.save()
    })
    // Tablet mode limits the form width through atlasListWidth and is passed on to the bottom bar.
    val tablet = isTabletScreen()

    // Tapping outside a field dismisses the keyboard anywhere on the screen.
    Scaffold(
        modifier = Modifier.dismissKeyboardOnTapOutside(),
        topBar = {
            Column {
                // The title and the save button label both depend on whether an existing partner
                // is being edited.
                TopAppBar(
                    title = { ContactFormTitle(viewModel) },
                    navigationIcon = {
                        IconButton(onClick = leave) {
                            // This back icon calls leave, so it asks for confirmation when there
                            // are unsaved changes.
                            Icon(AppIcons.back, contentDescription = "Nazad")
                        }
                    },
                    colors = themedTopAppBarColors()
                )
                TopBarHairline()
            }
        },
        bottomBar = {
            if (!uiState.isLoading && uiState.loadError == null) {
                // Bar message priority: the view model error first, then the still-current refusal
                // line, then partnerChangeHint. Only the first two are shown as errors.
                BottomActionBar(
                    message = uiState.error ?: refusedBarLine ?: uiState.partnerChangeHint,
                    isError = uiState.error != null || refusedBarLine != null,
                    keyboardOpen = keyboardOpen,
                    tablet = tablet
                ) {
                    // Cancel calls onBack directly, so unlike the top-bar back icon and system
                    // back it closes without the discard dialog. It is disabled while saving.
                    TextButton(onClick = onBack, enabled = !uiState.isSaving) { Text("Otkaži") }
                    // Enabled by dirtiness alone, not by form validity, so an invalid form can
                    // still be submitted and gets the scroll-to-field refusal.
                    Button(onClick = { attemptSave() }, enabled = dirty && !uiState.isSaving) {
                        Text(if (viewModel.isEditMode) "Sačuvaj izmjene" else "Sačuvaj partnera")
                    }
                }
            }
        }
    ) { padding ->
        if (uiState.isLoading) {
            // While loading, a placeholder skeleton with the main field labels is shown.
            // return@Scaffold then ends the content lambda, so no fields are built.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .atlasListWidth(tablet)
            ) {
                FormSkeleton(listOf("Ime/Naziv", "Država", "Tip identifikacije", "Identifikacioni broj", "PDV broj"))
            }
            return@Scaffold
        }
        // Copied to a local value so the null check smart-casts for the error state below.
        val loadError = uiState.loadError
        if (loadError != null) {
            // A failed load replaces the form with an error state whose retry calls
            // viewModel.retryLoad; the bottom bar is hidden in this case as well.
            ListErrorState(
                "Partner nije učitan",
                loadError,
                { viewModel.retryLoad() },
                Modifier.padding(padding)
            )
            return@Scaffold
        }
        // imePadding plus the scroll container let bringIntoView move fields above the keyboard.
        // Padding order matters: the scaffold padding is applied outside the scroll, and the 16/10
        // dp content padding inside it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .atlasListWidth(tablet),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only the first matching case shows a notice. buyerTarget is checked before
            // connectivity, so the generic offline notice appears only when the target is neither
            // Partner nor InvoiceOnly.
            val offline = useIsOffline()
            val buyerTarget = uiState.buyerTarget
            when {
                // A subtle, non-amber note for edits that are stored both on the invoice and on
                // the partner record.
                buyerTarget == BuyerSaveTarget.Partner -> FormNotice(
                    "Izmjene se čuvaju na ovom računu i kod kupca u Partnerima.",
                    AppIcons.info,
                    false
                )
                // An amber warning whose text comes from invoiceOnlyNote; the OFFLINE reason gets
                // the offline icon and every other reason the lock icon.
                buyerTarget is BuyerSaveTarget.InvoiceOnly -> FormNotice(
                    invoiceOnlyNote(buyerTarget.reason),
                    if (buyerTarget.reason == InvoiceOnlyReason.OFFLINE) AppIcons.offline else AppIcons.lock,
                    true
                )
                offline -> FormNotice(
                    "Terminal radi bez interneta — partner se može sačuvati tek kad se veza vrati. Izmjene ostaju u formi dok je otvorena.",
                    AppIcons.offline,
                    true
                )
            }
            // The effect is keyed only on offline, so a log line is written at first composition
            // and on each connectivity change. buyerTarget is read at that moment.
            LaunchedEffect(offline) {
                FileLogger.i("ContactFormScreen", "Offline=$offline, target=$buyerTarget")
            }

            // Based on the whole screen width in dp, not the measured width of the form column. On
            // tablets atlasListWidth may narrow the column further.
            val widthDp = LocalConfiguration.current.screenWidthDp
            // For example, a 480 dp screen gives PAIRS: street on its own row, with city and
            // postal code sharing the next row.
            val layout = partnerFormLayout(widthDp)
            LaunchedEffect(layout) {
                FileLogger.i("ContactFormScreen", "Partner form layout $layout at ${widthDp}dp")
            }

            // Each field is a composable lambda that takes the caller's modifier, so the same
            // field can be placed full width or as a weighted cell in FieldRow. Each is the form's
            // own field part: its label above it (marked when required), its keyboard, its CRPS
            // highlight and its error under it.
            val nameField: @Composable (Modifier) -> Unit = { modifier ->
                NameFieldContent(nameView, nameFocus, uiStateHolder, showRequiredState, viewModel)(modifier)
            }
            val typeField: @Composable (Modifier) -> Unit = { modifier ->
                TypeFieldContent(typeView, uiStateHolder, viewModel, showRequiredState)(modifier)
            }
            val idField: @Composable (Modifier) -> Unit = { modifier ->
                IdFieldContent(idView, idFocus, uiStateHolder, showRequiredState, viewModel)(modifier)
            }
            // The callbacks map to the status row's undo, reapply and retry actions.
            val crpsRow: @Composable () -> Unit = {
                CrpsPrefillRow(
                    uiState,
                    { viewModel.undoCrpsPrefill() },
                    { viewModel.reapplyCrpsPrefill() },
                    { viewModel.retryCrpsLookup() }
                )
            }
            val vatField: @Composable (Modifier) -> Unit = { modifier ->
                VatFieldContent(doneSaves, uiStateHolder, viewModel)(modifier)
            }
            val streetField: @Composable (Modifier) -> Unit = { modifier ->
                ContactFormStreetField(uiStateHolder, viewModel, doneSaves, modifier)
            }
            val cityField: @Composable (Modifier) -> Unit = { modifier ->
                CityFieldContent(doneSaves, uiStateHolder, viewModel)(modifier)
            }
            val postalField: @Composable (Modifier) -> Unit = { modifier ->
                ContactFormPostalField(uiStateHolder, viewModel, doneSaves, modifier)
            }
            val countryField: @Composable (Modifier) -> Unit = { modifier ->
                CountryFieldContent(uiStateHolder, pickingCountryState)(modifier)
            }
            val phoneField: @Composable (Modifier) -> Unit = { modifier ->
                ContactFormPhoneField(uiStateHolder, viewModel, doneSaves, modifier)
            }
            val bankField: @Composable (Modifier) -> Unit = { modifier ->
                BankFieldContent(doneSaves, uiStateHolder, viewModel)(modifier)
            }
            // Greška e-maila se prikazuje tek kad polje izgubi fokus.
            val emailField: @Composable (Modifier) -> Unit = { modifier ->
                EmailFieldContent(emailView, emailFocus, doneSaves, uiStateHolder, emailInvalid, emailFocusedState, viewModel)(modifier)
            }
            val secondaryEmailField: @Composable (Modifier) -> Unit = { modifier ->
                ContactFormSecondaryEmailField(
                    uiStateHolder, viewModel, secondaryEmailInvalid, doneSaves,
                    secondaryEmailView, secondaryEmailFocus, secondaryEmailFocusedState, modifier
                )
            }
            // Its value feeds idNumberLine, so typing the same number as the identification number
            // puts an error on the ID field, not on this one.
            val taxCardField: @Composable (Modifier) -> Unit = { modifier ->
                TaxCardFieldContent(doneSaves, uiStateHolder, viewModel)(modifier)
            }
            // Notes has no doneSaves keyboard action, so the keyboard action here never triggers a
            // save.
            val notesField: @Composable (Modifier) -> Unit = { modifier ->
                ContactFormNotesField(uiStateHolder, viewModel, modifier)
            }
            // Drawn only in the one-column layout, to separate the type picker from the ID number.
            val divider: @Composable () -> Unit = {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }

            SectionLabel("Osnovno")
            FormSection {
                nameField(Modifier.fillMaxWidth())
                // One column stacks country, VAT, type and ID. The wider layouts pair country with
                // VAT and type with ID, each cell getting an equal weight.
                if (layout == PartnerFormLayout.ONE_COLUMN) {
                    countryField(Modifier.fillMaxWidth())
                    vatField(Modifier.fillMaxWidth())
                    typeField(Modifier.fillMaxWidth())
                    divider()
                    idField(Modifier.fillMaxWidth())
                } else {
                    FieldRow(1f to countryField, 1f to vatField)
                    FieldRow(1f to typeField, 1f to idField)
                }
                // Always placed after the identification fields; it draws nothing while the lookup
                // is idle or loading.
                crpsRow()
            }
            SectionLabel("Adresa")
            FormSection {
                when (layout) {
                    // Weights 2, 1.4 and 1 split 4.4 shares, so street takes about 45 percent of
                    // the row, city about 32 and postal code about 23, after the spacing is
                    // removed.
                    PartnerFormLayout.WIDE -> FieldRow(2f to streetField, 1.4f to cityField, 1f to postalField)
                    PartnerFormLayout.PAIRS -> {
                        streetField(Modifier.fillMaxWidth())
                        FieldRow(1.4f to cityField, 1f to postalField)
                    }
                    PartnerFormLayout.ONE_COLUMN -> {
                        streetField(Modifier.fillMaxWidth())
                        cityField(Modifier.fillMaxWidth())
                        postalField(Modifier.fillMaxWidth())
                    }
                }
            }
            SectionLabel("Kontakt")
            FormSection {
                // In wider layouts, phone is paired with email and bank account with the secondary
                // email; in one column, all four are stacked in that order.
                if (layout == PartnerFormLayout.ONE_COLUMN) {
                    phoneField(Modifier.fillMaxWidth())
                    emailField(Modifier.fillMaxWidth())
                    bankField(Modifier.fillMaxWidth())
                    secondaryEmailField(Modifier.fillMaxWidth())
                } else {
                    FieldRow(1f to phoneField, 1f to emailField)
                    FieldRow(1f to bankField, 1f to secondaryEmailField)
                }
                // Tax card and notes stay full width in every layout.
                taxCardField(Modifier.fillMaxWidth())
                notesField(Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(8.dp))
        }
    }

    // Drawn after the Scaffold, so the dialog sits above the screen. confirmDiscard is set by
    // leave or by the BackHandler.
    if (confirmDiscard) {
        // Closes the dialog before leaving, so it is not left open if the screen stays composed.
        val discard = {
            confirmDiscard = false
            onBack()
        }
        if (viewModel.isEditMode) {
            // Example: the name "  X  " trims to "X" and gives a quoted subject naming the
            // partner. A blank name gives the generic subject.
            val subject = uiState.name.trim()
                .takeIf { it.isNotEmpty() }
                ?.let { "partneru „$it“" }
                ?: "partneru"
            DiscardChangesDialog(
                subject,
                onKeepEditing = { confirmDiscard = false },
                onDiscard = discard
            )
        } else {
            // A partner that was never saved gets a fixed message instead of a subject.
            DiscardChangesDialog(
                onKeepEditing = { confirmDiscard = false },
                onDiscard = discard,
                sentence = "Novi partner nije sačuvan."
            )
        }
    }
    // Picking a country updates the view model and closes the sheet; dismissing only closes it.
    if (pickingCountry) {
        CountryPickerSheet(
            uiState.country,
            onPick = {
                viewModel.updateCountry(it)
                pickingCountry = false
            },
            onDismiss = { pickingCountry = false }
        )
    }
}

/**
 * A 560 dp or wider screen gives WIDE, 400 to 559 dp gives PAIRS, and anything narrower gives
 * ONE_COLUMN. For example, 360 dp gives ONE_COLUMN.
 */
fun partnerFormLayout(widthDp: Int): PartnerFormLayout = when {
    widthDp >= 560 -> PartnerFormLayout.WIDE
    widthDp >= 400 -> PartnerFormLayout.PAIRS
    else -> PartnerFormLayout.ONE_COLUMN
}

/** Red polja; svako polje dobija svoj udio širine. */
@Composable
internal fun FieldRow(vararg fields: Pair<Float, @Composable (Modifier) -> Unit>) {
    // The 10 dp gaps are taken out first, and the remaining width is split by the weights.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Top alignment keeps neighbouring cells in place when one field grows a supporting-text
        // line.
        fields.forEach { (weight, field) -> field(Modifier.weight(weight)) }
    }
}

/** Biranje tipa identifikacije. */
@Composable
internal fun IdTypePicker(
    type: IdentificationType?,
    onSelect: (IdentificationType) -> Unit
) {
    // The sheet's open state is local to the picker and is reset only by the sheet's onDismiss.
    var open by remember { mutableStateOf(false) }
    PickerField(
        value = type?.getShortName(),
        placeholder = "Odaberite tip",
        onClick = { open = true },
        trailingIcon = AppIcons.expandMore
    )
    if (open) {
        // The sheet lists every IdentificationType by its long name, while the closed field shows
        // the short name. A null selection from the sheet is ignored, so the type cannot be
        // cleared here.
        ChoiceSheet(
            title = "Tip identifikacije",
            options = IdentificationType.entries.map { it to it.getLongName() },
            selected = type,
            onSelect = { picked -> if (picked != null) onSelect(picked) },
            onDismiss = { open = false }
        )
    }
}

/** Izbor države; pretraga po nazivu ili kodu, bira se kod. */
@Composable
private fun CountryPickerSheet(
    selected: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // The query lives only while the sheet is shown, and it starts empty each time the sheet
    // opens.
    var query by remember { mutableStateOf("") }
    // Remembered per query, so the list is filtered again only when the search text changes, not
    // on every recomposition.
    val shown = remember(query) {
        if (query.isBlank()) {
            COUNTRIES
        } else {
            // A country matches when its name or its code matches under searchFoldMatches.
            COUNTRIES.filter {
                searchFoldMatches(it.second, query) || searchFoldMatches(it.first, query)
            }
        }
    }
    AtlasBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "Država",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            AtlasTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = "Pretraži državu",
                leadingIcon = { Icon(AppIcons.search, contentDescription = null) }
            )
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
            ) {
                // Items are keyed by country code. LazyColumn requires unique keys, so the codes
                // in COUNTRIES must be distinct. A tap passes the code, not the name, to onPick.
                items(shown, key = { it.first }) { (code, name) ->
                    ChoiceRow(
                        label = name,
                        selected = code == selected,
                        tooltip = name,
                        onClick = { onPick(code) }
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Amber draws a bordered, filled band for warnings; otherwise a lighter inline line with the
 * primary-tinted icon is drawn.
 */
@Composable
private fun FormNotice(text: String, icon: ImageVector, amber: Boolean) {
    if (amber) {
        // The band colours come from the shared amber tone, so the fill, border, icon and text
        // stay consistent with other amber bands.
        val colors = rememberBandColors(BandTone.AMBER)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.fill)
                .border(1.dp, colors.rule, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = colors.glyph,
                modifier = Modifier
                    .padding(top = 1.dp)
                    .size(18.dp)
            )
            Text(
                text,
                color = colors.ink,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .padding(top = 1.dp)
                    .size(16.dp)
            )
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    }
}

/** Status CRPS pretrage: rezultat, poništavanje popunjavanja i stanje subjekta u registru. */
@Composable
internal fun CrpsPrefillRow(
    state: ContactFormUiState,
    onUndo: () -> Unit,
    onReapply: () -> Unit,
    onRetry: () -> Unit
) {
    // Only FOUND goes on to the detailed rows. IDLE and LOADING draw nothing, NOT_FOUND shows a
    // hint, and UNAVAILABLE shows a message with a retry button.
    when (state.crpsStatus) {
        CrpsPrefillStatus.IDLE, CrpsPrefillStatus.LOADING -> return
        CrpsPrefillStatus.NOT_FOUND -> {
            Text(
                "Nije pronađeno u CRPS registru — unesite podatke ručno.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            return
        }
        CrpsPrefillStatus.UNAVAILABLE -> {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "CRPS registar trenutno nije dostupan.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                TextButton(
                    onClick = onRetry,
                    contentPadding = PaddingValues(horizontal = 4.dp)
                ) { Text("Pokušaj ponovo", style = MaterialTheme.typography.bodySmall) }
            }
            return
        }
        // FOUND falls through to the entry details below.
        CrpsPrefillStatus.FOUND -> Unit
    }
    // FOUND with no entry in state draws nothing.
    val entry = state.crpsEntry ?: return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The wording tells whether the registry data was applied to the fields or only found.
            Text(
                if (state.crpsApplied) "Podaci popunjeni iz CRPS registra" else "Pronađeno u CRPS registru",
                style = MaterialTheme.typography.bodySmall,
                color = CRPS_SUCCESS
            )
            // The button appears only when the prefill was applied (offering undo) or undone
            // (offering reapply). A found entry in neither state gets no button.
            if (state.crpsApplied || state.crpsUndone) {
                TextButton(
                    onClick = if (state.crpsApplied) onUndo else onReapply,
                    contentPadding = PaddingValues(horizontal = 4.dp)
                ) {
                    Icon(
                        if (state.crpsApplied) AppIcons.undo else AppIcons.redo,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        if (state.crpsApplied) "Poništi popunjavanje" else "Popuni ponovo",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        // Pravni naziv se prikazuje samo kad se razlikuje od naziva.
        entry.legalName?.takeIf { it.isNotBlank() && it != entry.name }?.let {
            // Long legal names are cut to one line with an ellipsis.
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Read into a local value so the null-or-blank check works on a stable value.
        val statusLabel = entry.statusLabel
        when {
            // Deregistration takes precedence, and the status label is not shown in that case.
            entry.isDeregistered -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Icon(
                    imageVector = AppIcons.warning,
                    contentDescription = null,
                    tint = CRPS_WARNING,
                    modifier = Modifier.size(14.dp)
                )
                Text(
                    "Subjekat je brisan iz CRPS registra.",
                    style = MaterialTheme.typography.bodySmall,
                    color = CRPS_WARNING
                )
            }
            // The tax office status label is shown only when it is non-blank and the status is
            // anything other than REGISTERED_ACTIVE.
            !statusLabel.isNullOrBlank() && entry.status != "REGISTERED_ACTIVE" ->
                Text(
                    text = "Poreska uprava: ${entry.statusLabel}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
        }
    }
}

/** Boja ivice polja koje je CRPS upravo popunio; null kad je ivica u običnoj boji. */
@Composable
internal fun crpsHighlight(state: ContactFormUiState, field: CrpsField): Color? {
    // A field flashes while it is listed in crpsFlashFields; the view model decides when to add
    // and remove fields.
    val flashing = field in state.crpsFlashFields
    // The border colour animates towards the flash colour while flashing, and back to the default
    // field border afterwards.
    val border by animateColorAsState(
        targetValue = if (flashing) CRPS_SUCCESS else AtlasFormColors.fieldBorder,
        label = "crpsFlashBorder"
    )
    // Null once the animation has settled on the default colour, so the field falls back to its
    // own border. In-between colours are returned while the border fades back.
    return if (!flashing && border == AtlasFormColors.fieldBorder) null else border
}

/**
 * Both values are sanitized and upper-cased with the root locale before comparison, so "ab12" and
 * "AB12" count as equal. An empty card never matches.
 */
fun taxCardRepeatsIdNumber(taxCard: String, identificationNumber: String): Boolean {
    val card = IdentificationValidator.sanitize(taxCard).uppercase(Locale.ROOT)
    return card.isNotEmpty() &&
        card == IdentificationValidator.sanitize(identificationNumber).uppercase(Locale.ROOT)
}

/**
 * An error from the view model takes precedence; the tax card duplicate check runs only when there
 * is none. Null means the ID number shows no message.
 */
fun idNumberLine(idNumberError: String?, identificationNumber: String, taxCard: String): String? =
    idNumberError ?: if (taxCardRepeatsIdNumber(taxCard, identificationNumber)) ID_NUMBER_IS_TAX_CARD else null

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FieldInfo(title: String, text: String) {
    // A persistent tooltip stays open until it is dismissed, rather than closing on a timeout.
    val tooltipState = rememberTooltipState(isPersistent = true)
    val scope = rememberCoroutineScope()
    val scheme = MaterialTheme.colorScheme
    val tipShape = RoundedCornerShape(12.dp)
    TooltipBox(
        positionProvider = TooltipDefaults.rememberRichTooltipPositionProvider(),
        tooltip = {
            RichTooltip(
                title = { Text(title, fontWeight = FontWeight.SemiBold) },
                modifier = Modifier.border(1.dp, scheme.outline, tipShape),
                shape = tipShape,
                colors = TooltipDefaults.richTooltipColors(
                    containerColor = scheme.surface,
                    contentColor = scheme.onSurface,
                    titleContentColor = scheme.onSurface,
                    actionContentColor = scheme.primary
                ),
                tonalElevation = 0.dp,
                shadowElevation = 8.dp
            ) {
                Text(text, style = MaterialTheme.typography.bodySmall)
            }
        },
        state = tooltipState
    ) {
        // The icon toggles the tooltip. show and dismiss are suspend calls, so they run in the
        // remembered scope.
        IconButton(
            onClick = {
                scope.launch {
                    if (tooltipState.isVisible) {
                        tooltipState.dismiss()
                    } else {
                        // UserInput priority lets this call take over from an in-progress show or
                        // dismiss of lower priority.
                        tooltipState.show(MutatePriority.UserInput)
                    }
                }
            },
            modifier = Modifier.size(32.dp)
        ) {
            // The title doubles as the icon's content description for accessibility.
            Icon(AppIcons.info, contentDescription = title)
        }
    }
}

// Poruka odbijanja ostaje u donjoj traci samo dok je tastatura otvorena i dok je još aktuelna.
fun refusedSaveBarLine(refused: String?, current: String?, keyboardOpen: Boolean): String? =
    if (refused != null && keyboardOpen && refused == current) refused else null

/**
 * The order of checks decides which problem is reported first. Name, type and ID number are
 * required; emails only need to be valid when filled. Null means saving may proceed.
 */
fun firstFormRefusal(
    name: String,
    identificationType: IdentificationType?,
    identificationNumber: String,
    idNumberError: String?,
    emailInvalid: Boolean,
    secondaryEmailInvalid: Boolean
): FormRefusal? = when {
    name.isBlank() -> FormRefusal(FormProblem.NAME, "Ime/Naziv je obavezno polje.")
    identificationType == null -> FormRefusal(FormProblem.TYPE, "Tip identifikacije je obavezan.")
    // A blank ID number is reported before any validator error, so the message asks for the number
    // rather than describing a format problem.
    identificationNumber.isBlank() -> FormRefusal(FormProblem.ID_NUMBER, "Identifikacioni broj je obavezan.")
    // The error passed in here is idNumberLine's result, so it covers both validator errors and a
    // tax card that repeats the ID number.
    idNumberError != null -> FormRefusal(FormProblem.ID_NUMBER, idNumberError)
    emailInvalid -> FormRefusal(FormProblem.EMAIL, "Unesite ispravnu e-mail adresu.")
    // Checked last, so a bad secondary email is reported only after every other field passes.
    secondaryEmailInvalid -> FormRefusal(
        FormProblem.SECONDARY_EMAIL,
        "Unesite ispravnu e-mail adresu."
    )
    else -> null
}
