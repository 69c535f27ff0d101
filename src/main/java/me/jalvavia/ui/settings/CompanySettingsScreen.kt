/*
 * Renders an editable settings form for company data, compact-invoice texts and, when any exist,
 * one business unit, driven by `CompanySettingsViewModel.uiState`. Each field reports edits
 * through the view model's `update*` methods. Saving happens through `saveAll`, from either the
 * Save button or the Done key of the last field. After a failed validation, the screen scrolls to
 * the first field with an error and focuses it, using one shared `CompanyFieldTargets` that
 * `CompanyForm` attaches to the fields through `outer`/`inner`. `clearOfBar` keeps a focused
 * field, plus a margin, visible above the bottom bar while the keyboard is open.
 */
package me.jalvavia.ui.settings

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.BottomActionBar
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.FormSection
import me.jalvavia.ui.common.FormSkeleton
import me.jalvavia.ui.common.LabeledTextField
import me.jalvavia.ui.common.PickerField
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.ReadOnlyValues
import me.jalvavia.ui.common.SectionLabel
import me.jalvavia.ui.common.DiscardChangesDialog
import me.jalvavia.ui.common.rememberKeyboardOpen
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.util.log.FileLogger

@Composable
fun CompanySettingsScreen(
    onNavigateBack: () -> Unit,
    viewModel: CompanySettingsViewModel = viewModel()
) {
    // Every new emission of `uiState` recomposes the screen, so every branch below reads the
    // latest snapshot.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Both the top-bar back action (`leave`) and the system back button only raise this flag while
    // there are unsaved edits; the dialog then decides whether to navigate.
    var confirmDiscard by remember { mutableStateOf(false) }
    // While true, the business-unit `ChoiceSheet` is composed; its `onDismiss` is what lowers it
    // again.
    var pickBu by remember { mutableStateOf(false) }
    // Napuštanje ekrana uz potvrdu ako ima nesačuvanih izmena.
    val leave = { if (state.isDirty) confirmDiscard = true else onNavigateBack() }
    // The same keyboard flag drives the bottom bar layout and every `clearOfBar` call, so both
    // react to the keyboard together.
    val keyboardOpen = rememberKeyboardOpen()

    // Ciljevi skrolovanja i fokusa za polja sa greškom.
    val targets = remember { CompanyFieldTargets() }
    // The controller is nullable, so the keyboard is only shown when the platform provides one.
    val keyboardController = LocalSoftwareKeyboardController.current
    // With no unsaved changes this handler is disabled and does not intercept system back at all.
    BackHandler(enabled = state.isDirty) { confirmDiscard = true }

    // Posle neuspelog snimanja prvo neispravno polje se dovodi u vidik,
    // dobija fokus i otvara tastaturu.
    LaunchedEffect(state.validationFailedAt) {
        // Zero means no failed save has happened yet. Any other new value reruns the effect, even
        // if the same errors are still present.
        if (state.validationFailedAt == 0L) return@LaunchedEffect
        // Checks run in the order the fields appear on screen, so the topmost invalid field wins.
        // For example, if both the company ZIP and the unit name are invalid, the company ZIP is
        // chosen. Unit street and city are never targets because the state has no error for them.
        val target = when {
            state.companyNameError != null -> targets.companyName
            state.companyStreetError != null -> targets.companyStreet
            state.companyCityError != null -> targets.companyCity
            state.companyZipError != null -> targets.companyZip
            state.buNameError != null -> targets.buName
            state.buZipError != null -> targets.buZip
            else -> return@LaunchedEffect
        }
        // `bringIntoView` uses the requester attached by `outer`, so the whole labeled field, not
        // only its input, is scrolled into view. The delay after it comes before focus is
        // requested.
        target.view.bringIntoView()
        delay(250)
        // `requestFocus` throws when its `FocusRequester` is not attached to a composed field.
        // Such a failure is only logged, so the screen stays usable.
        try {
            target.focus.requestFocus()
            keyboardController?.show()
        } catch (throwable: Throwable) {
            FileLogger.w(
                "CompanySettingsScreen",
                "Save: focus on the first error failed (" +
                    "${throwable::class.simpleName})"
            )
        }
    }

    // Jednokratni Toast pri uspešnom snimanju.
    LaunchedEffect(state.saveSuccess) {
        // Clearing the flag returns `saveSuccess` to false, so the next successful save changes
        // the key again and shows the toast again.
        if (state.saveSuccess) {
            Toast.makeText(context, "Podaci o firmi su sačuvani", Toast.LENGTH_SHORT).show()
            viewModel.clearSuccessFlag()
        }
    }

    // Discarding first resets the view model's edits and then navigates. Keeping editing only
    // hides the dialog.
    if (confirmDiscard) {
        DiscardChangesDialog(
            subject = "podacima o firmi",
            onKeepEditing = { confirmDiscard = false },
            onDiscard = {
                confirmDiscard = false
                viewModel.discardChanges()
                onNavigateBack()
            }
        )
    }

    if (pickBu) {
        // Options are id/name pairs. A null id from the sheet is ignored, so the current selection
        // is kept.
        ChoiceSheet(
            title = "Poslovna jedinica",
            options = state.businessUnits.map { it.id to it.name },
            selected = state.selectedBuId,
            onSelect = { id -> id?.let(viewModel::selectBusinessUnit) },
            onDismiss = { pickBu = false }
        )
    }

    val tablet = isTabletScreen()

    SettingsPageScaffold(
        title = "Podaci o firmi",
        onBack = leave,
        scrollable = true,
        bottomBar = {
            // Bez bara dok se podaci učitavaju.
            if (!state.isLoading) {
                // Save is enabled only when no save is running, no error banner is shown and the
                // user has permission. The same `state.error` serves as the banner text.
                BottomActionBar(
                    banner = state.error,
                    bannerIsError = state.error != null,
                    keyboardOpen = keyboardOpen,
                    tablet = tablet,
                    primary = {
                        PrimaryActionButton(
                            label = "Sačuvaj",
                            onClick = { viewModel.saveAll() },
                            busy = state.isSaving,
                            enabled = !state.isSaving && state.error == null &&
                                state.hasPermission
                        )
                    }
                )
            }
        }
    ) {
        // While loading, only a placeholder skeleton is shown, and the bottom bar is hidden as
        // well.
        if (state.isLoading) {
            SectionLabel("Firma")
            FormSkeleton(listOf("Naziv firme", "Ulica i broj", "Grad"))
        } else {
            val focusManager = LocalFocusManager.current
            // Clearing focus before saving closes the keyboard, so the validation effect can later
            // move focus to an error field without conflict.
            val doneSaves = KeyboardActions(
                onDone = {
                    focusManager.clearFocus()
                    viewModel.saveAll()
                }
            )
            CompanyForm(
                state = state,
                viewModel = viewModel,
                fields = targets,
                doneSaves = doneSaves,
                keyboardOpen = keyboardOpen,
                onPickBu = { pickBu = true }
            )
        }
    }
}

/**
 * The bring-into-view requester goes on the field's outer wrapper, so scrolling reveals the label
 * and error text too. `inner` puts the focus requester on the text input itself through
 * `fieldModifier`.
 */
private fun CompanyFieldTargets.Target.outer(modifier: Modifier = Modifier): Modifier =
    modifier.bringIntoViewRequester(view)

private fun CompanyFieldTargets.Target.inner(): Modifier =
    Modifier.focusRequester(focus)

@Composable
private fun ColumnScope.CompanyForm(
    state: CompanySettingsUiState,
    viewModel: CompanySettingsViewModel,
    fields: CompanyFieldTargets,
    doneSaves: KeyboardActions,
    keyboardOpen: Boolean,
    onPickBu: () -> Unit
) {
    // Each call of `clear` runs `clearOfBar` and gets that call site's own remembered requester,
    // size and focus state.
    val clear: @Composable (Modifier) -> Modifier = { clearOfBar(it, keyboardOpen) }
    // `words` and `digits` move to the next field. `lastDigits` is for whichever ZIP field is the
    // last one on the form.
    val words = KeyboardOptions(
        capitalization = KeyboardCapitalization.Sentences,
        imeAction = ImeAction.Next
    )
    val digits = KeyboardOptions(
        keyboardType = KeyboardType.Number,
        imeAction = ImeAction.Next
    )
    val lastDigits = KeyboardOptions(
        keyboardType = KeyboardType.Number,
        imeAction = ImeAction.Done
    )
    // The presence of business units decides both whether the unit section is shown and which ZIP
    // field ends the form.
    val hasBu = state.businessUnits.isNotEmpty()

    SectionLabel("Firma")
    // PIB i PDV broj se samo prikazuju, ne menjaju se ovde.
    val fiskalnoItems = listOfNotNull(
        state.companyTaxNumber.takeIf { it.isNotBlank() }?.let { "PIB" to it },
        state.companyVatNumber.takeIf { it.isNotBlank() }?.let { "PDV broj" to it }
    )
    // Blank tax or VAT numbers are dropped. When both are blank, no read-only block is shown.
    if (fiskalnoItems.isNotEmpty()) ReadOnlyValues(fiskalnoItems)
    FormSection {
        LabeledTextField(
            label = "Naziv firme",
            value = state.companyName,
            onValueChange = viewModel::updateCompanyName,
            modifier = clear(fields.companyName.outer()),
            required = true,
            error = state.companyNameError,
            keyboardOptions = words,
            fieldModifier = fields.companyName.inner()
        )
        LabeledTextField(
            label = "Ulica i broj",
            value = state.companyStreet,
            onValueChange = viewModel::updateCompanyStreet,
            modifier = clear(fields.companyStreet.outer()),
            required = true,
            error = state.companyStreetError,
            keyboardOptions = words,
            fieldModifier = fields.companyStreet.inner()
        )
        // Grad i poštanski broj u jednom redu. Bez poslovne jedinice poštanski
        // broj je poslednje polje pa "Done" snima.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            LabeledTextField(
                label = "Grad",
                value = state.companyCity,
                onValueChange = viewModel::updateCompanyCity,
                modifier = clear(fields.companyCity.outer(Modifier.weight(2f))),
                required = true,
                error = state.companyCityError,
                keyboardOptions = words,
                fieldModifier = fields.companyCity.inner()
            )
            // Without business units, this ZIP is the last field, so its Done key saves. Otherwise
            // it uses Next and no special action.
            LabeledTextField(
                label = "Poštanski broj",
                value = state.companyZipCode,
                onValueChange = viewModel::updateCompanyZipCode,
                modifier = clear(fields.companyZip.outer(Modifier.weight(1f))),
                error = state.companyZipError,
                keyboardOptions = if (hasBu) digits else lastDigits,
                keyboardActions = if (hasBu) KeyboardActions.Default else doneSaves,
                fieldModifier = fields.companyZip.inner()
            )
        }
    }

    SectionLabel("Kompaktni račun")
    FormSection {
        // The counter is hidden until the text reaches 80% of the limit. With a limit of 5000,
        // `nearLimitCounter` returns null for 3999 characters (19995 < 20000) and "4000/5000" from
        // 4000 on. No separate field target is used here because these texts have no error state.
        LabeledTextField(
            label = "Dodatni tekst u zaglavlju",
            value = state.compactInvoiceHeader,
            onValueChange = viewModel::updateCompactInvoiceHeader,
            modifier = clear(Modifier),
            supportingText = nearLimitCounter(
                state.compactInvoiceHeader.length,
                COMPACT_TEXT_LIMIT
            ),
            singleLine = false,
            maxLines = 2
        )
        LabeledTextField(
            label = "Napomena na računu",
            value = state.compactInvoiceNote,
            onValueChange = viewModel::updateCompactInvoiceNote,
            modifier = clear(Modifier),
            supportingText = nearLimitCounter(
                state.compactInvoiceNote.length,
                COMPACT_TEXT_LIMIT
            ),
            singleLine = false,
            maxLines = 2
        )
    }

    // The whole unit section exists only when the list is non-empty, which also keeps its fields
    // and targets out of composition otherwise.
    if (hasBu) {
        SectionLabel("Poslovna jedinica")
        state.buFiscalCode.takeIf { it.isNotBlank() }?.let { code ->
            ReadOnlyValues(listOf("Šifra PJ" to code))
        }
        FormSection {
            // The picker appears only with two or more units. With exactly one, that unit is
            // edited directly.
            if (state.businessUnits.size > 1) {
                FieldLabel(text = "Izaberite PJ")
                PickerField(
                    value = state.businessUnits.find { it.id == state.selectedBuId }?.name,
                    placeholder = "Izaberite PJ",
                    onClick = onPickBu,
                    trailingIcon = AppIcons.expandMore
                )
            }
            LabeledTextField(
                label = "Naziv",
                value = state.buName,
                onValueChange = viewModel::updateBuName,
                modifier = clear(fields.buName.outer()),
                required = true,
                error = state.buNameError,
                keyboardOptions = words,
                fieldModifier = fields.buName.inner()
            )
            // The unit street and city get no focus targets because the validation effect never
            // selects them.
            LabeledTextField(
                label = "Ulica i broj",
                value = state.buStreet,
                onValueChange = viewModel::updateBuStreet,
                modifier = clear(Modifier),
                keyboardOptions = words
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                LabeledTextField(
                    label = "Grad",
                    value = state.buCity,
                    onValueChange = viewModel::updateBuCity,
                    modifier = clear(Modifier.weight(2f)),
                    keyboardOptions = words
                )
                // This is always the last field when units exist, so its Done key clears focus and
                // saves.
                LabeledTextField(
                    label = "Poštanski broj",
                    value = state.buZipCode,
                    onValueChange = viewModel::updateBuZipCode,
                    modifier = clear(fields.buZip.outer(Modifier.weight(1f))),
                    error = state.buZipError,
                    keyboardOptions = lastDigits,
                    keyboardActions = doneSaves,
                    fieldModifier = fields.buZip.inner()
                )
            }
        }
    }
}

/** Razmak koji polje u fokusu zadržava iznad donjeg bara. */
val FIELD_CLEARANCE_ABOVE_BAR: Dp = 16.dp

/** Granica dužine tekstova kompaktnog računa za brojač znakova. */
private const val COMPACT_TEXT_LIMIT = 5000

/**
 * Kad polje ima fokus a tastatura je otvorena, dovodi ga u vidik zajedno
 * sa razmakom [FIELD_CLEARANCE_ABOVE_BAR] ispod njega.
 */
@Composable
private fun clearOfBar(modifier: Modifier, keyboardOpen: Boolean): Modifier {
    // Each field gets its own requester, remembered across recompositions at this call site.
    val requester = remember { BringIntoViewRequester() }
    var fieldSize by remember { mutableStateOf(IntSize.Zero) }
    var focused by remember { mutableStateOf(false) }
    // The margin is converted to pixels for the current density. For example, at density 2.0, 16
    // dp becomes 32 px.
    val extra = with(LocalDensity.current) { FIELD_CLEARANCE_ABOVE_BAR.toPx() }

    // Kratko odlaganje dok se tastatura ne otvori; polje bez izmerene visine
    // se preskače.
    LaunchedEffect(focused, keyboardOpen, fieldSize.height) {
        // The effect reruns on any change of focus, keyboard state or field height. A height of
        // zero means the field has not been measured yet.
        if (!focused || !keyboardOpen || fieldSize.height == 0) return@LaunchedEffect
        delay(200)
        // The rectangle is in the field's own coordinates and extends `extra` below its bottom
        // edge. For example, a field 120 px tall at density 2.0 asks for 0..152 px, leaving 32 px
        // under it.
        requester.bringIntoView(
            Rect(
                left = 0f,
                top = 0f,
                right = fieldSize.width.toFloat(),
                bottom = fieldSize.height + extra
            )
        )
    }

    // `onSizeChanged` supplies the size used by the rectangle, and `hasFocus` is also true when a
    // child, such as the inner text input, holds focus.
    return modifier
        .bringIntoViewRequester(requester)
        .onSizeChanged { fieldSize = it }
        .onFocusChanged { focused = it.hasFocus }
}

/** Brojač "dužina/granica", prikazan tek od 80% granice. */
fun nearLimitCounter(length: Int, limit: Int): String? =
    if (length * 5 >= limit * 4) "$length/$limit" else null
