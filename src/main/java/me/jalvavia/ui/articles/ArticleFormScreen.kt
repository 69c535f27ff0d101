/*
 * Shows the add-or-edit form for one article, driven by the view model's `uiState`. While loading
 * it shows a skeleton, after a load error a full-screen retry message, and otherwise a scrollable
 * form with the basics, price, type and category, and sale sections. Local flags open the category
 * sheet, the discard-changes dialog and the delete dialog. Back from the system or the top-bar
 * arrow asks for confirmation only while there are unsaved edits and no save or delete is running.
 * A changed `validationFailedAt` scrolls to the first invalid field, and the helper functions
 * choose the layout and build the VAT labels.
 */
package me.jalvavia.ui.articles

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import me.jalvavia.data.model.article.MeasureUnit
import me.jalvavia.data.model.article.VatGroup
import me.jalvavia.ui.auth.compose.theme.themedTopAppBarColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasConfirmDialog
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
import me.jalvavia.ui.common.rememberKeyboardOpen
import me.jalvavia.ui.settings.ChoiceSheet
import me.jalvavia.util.log.FileLogger
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArticleFormScreen(viewModel: ArticleFormViewModel, onNavigateBack: () -> Unit) {
    // The `State` object itself is kept as well as its value, because several child composables
    // take `uiStateHolder` and read the state from it.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    // Kept as a `MutableState` rather than only a delegate, because `DeleteAction` and
    // `ConfirmDeleteAndNavigateBack` receive the holder and can change the flag themselves.
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    // `ProductAndCategoryFields` receives this holder; setting it to true opens the category sheet
    // shown after the `Scaffold`.
    val pickingCategoryState = remember { mutableStateOf(false) }
    var pickingCategory by pickingCategoryState
    // potvrda prije napuštanja forme sa nesačuvanim izmjenama
    var confirmDiscard by remember { mutableStateOf(false) }
    val isRental = uiState.isRentalArticle
    // `busy` covers both saving and deleting; while it is true, back skips the discard prompt and
    // keyboard Done does not save.
    val busy = uiState.isSaving || uiState.isDeleting
    val dirty = uiState.isDirty
    val keyboardOpen = rememberKeyboardOpen()
    val focusManager = LocalFocusManager.current
    /** Nazad: uz nesačuvane izmjene prvo pitamo za potvrdu, inače odmah nazad. */
    val leave: () -> Unit = remember(dirty, busy, onNavigateBack) {
        { if (dirty && !busy) confirmDiscard = true else onNavigateBack() }
    }
    // Only intercepts back when the prompt would be shown; otherwise system back falls through to
    // the default handling.
    BackHandler(enabled = dirty && !busy) { confirmDiscard = true }

    val nameScroll = remember { BringIntoViewRequester() }
    val nameFocus = remember { FocusRequester() }
    val priceScroll = remember { BringIntoViewRequester() }
    val priceFocus = remember { FocusRequester() }
    // The VAT field gets only a scroll requester because it is a picker, not a text field that
    // takes focus.
    val vatScroll = remember { BringIntoViewRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Kad provjera pri čuvanju padne: skrol do prvog polja sa greškom, pa fokus i tastatura.
    LaunchedEffect(uiState.validationFailedAt) {
        if (uiState.validationFailedAt == 0L) return@LaunchedEffect
        val (target, focus) = when {
            uiState.nameError != null -> nameScroll to nameFocus
            uiState.priceError != null -> priceScroll to priceFocus
            uiState.vatGroupError != null -> vatScroll to null
            else -> return@LaunchedEffect
        }
        // `bringIntoView` suspends until the field has been scrolled into view, so focusing
        // happens after scrolling.
        target.bringIntoView()
        // A VAT error stops here, after scrolling, because it has no focus requester.
        val req = focus ?: return@LaunchedEffect
        delay(250)
        // requestFocus može baciti izuzetak; samo ga bilježimo.
        runCatching {
            req.requestFocus()
            keyboard?.show()
        }.onFailure { e ->
            FileLogger.w("ArticleFormScreen", "Save: focus on the first error failed (${e::class.simpleName})")
        }
    }
    // Done na tastaturi: skloni fokus i sačuvaj ako ima izmjena.
    val fieldActions = KeyboardActions(onDone = {
        focusManager.clearFocus()
        if (dirty && !busy) viewModel.save(onNavigateBack)
    })

    // Skenirani barkod; prazan rezultat se ignoriše.
    val barcodeScanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.takeIf { it.isNotBlank() }?.let { viewModel.updateBarcode(it.trim()) }
    }
    // `tablet` feeds the price grid, the list width and the bottom bar.
    val tablet = isTabletScreen()

    Scaffold(
        modifier = Modifier.dismissKeyboardOnTapOutside(),
        topBar = {
            Column {
                // The navigation icon uses `leave`, so the top-bar arrow follows the same
                // confirm-before-discard rule as system back.
                TopAppBar(
                    title = { ArticleTitleText(viewModel) },
                    navigationIcon = { LeaveIconButton(leave) },
                    actions = {
                        DeleteAction(viewModel, isRental, busy, uiStateHolder, confirmDeleteState)
                    },
                    colors = themedTopAppBarColors()
                )
                TopBarHairline()
            }
        },
        bottomBar = {
            if (!uiState.isLoading && uiState.loadError == null) {
                // The bottom bar is shown only after a successful load, so Save is never offered
                // over the skeleton or the error screen.
                BottomActionBar(
                    saveState = uiState.error,
                    showSave = true,
                    keyboardOpen = keyboardOpen,
                    tablet = tablet
                ) {
                    // `SaveActionButton` gets `onNavigateBack` so a successful save can leave the
                    // screen.
                    SaveActionButton(busy, uiStateHolder, viewModel, dirty, onNavigateBack)
                }
            }
        }
    ) { padding ->
        if (uiState.isLoading) {
            // Skeleton forme dok se artikal učitava.
            Column(
                modifier = Modifier.fillMaxSize()
                    .padding(padding).padding(16.dp)
                    .atlasListWidth(tablet)
            ) { FormSkeleton(labels = listOf("Ime", "Šifra", "Barkod", "Cijena sa PDV", "Cijena bez PDV")) }
            // Returning from the content lambda stops the form from being composed under the
            // skeleton.
            return@Scaffold
        }

        // Greška pri učitavanju: poruka preko cijelog ekrana sa ponovnim pokušajem, ne prazna forma.
        uiState.loadError?.let { loadError ->
            ListErrorState(
                title = "Artikal nije učitan",
                message = loadError,
                onRetry = RetryLoadAction(viewModel),
                modifier = Modifier.padding(padding)
            )
            return@Scaffold
        }

        // The modifier order matters here. `imePadding` shrinks the viewport before
        // `verticalScroll`, so fields can scroll above the keyboard, and the inner padding after
        // the scroll moves with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .atlasListWidth(tablet),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Sistemski artikal za izdavanje: objašnjenje zašto su tip i cijena zaključani.
            if (isRental) RentalNotice()

            // `defaultPriceList` and the count of `otherPriceLists` decide both the card layout
            // and the price grid below.
            val defaultPriceList = uiState.defaultPriceList
            val available = uiState.otherPriceLists

            // With no default price list and zero other lists, `mode` is `VAT_IN_BASICS`. The VAT
            // row then goes into the basics section and the price section is skipped; one list of
            // either kind gives `PRICE_CARD`.
            val mode = articleFormCards(defaultPriceList != null, available.size)

            val tabletPrice = articlePriceGrid(tablet, defaultPriceList != null)

            // `vatPicker` takes a `Modifier` so each layout can size it, and `vatContent` wraps it
            // in `ArticleVatRow`. Both use `vatScroll`, so a VAT error scrolls to the picker in
            // either section.
            val vatPicker: @Composable (Modifier) -> Unit = { modifier ->
                VatFieldContent(modifier, uiState, viewModel, vatScroll)
            }
            val vatContent: @Composable () -> Unit = {
                ArticleVatRow(vatPicker, defaultPriceList, uiStateHolder)
            }

            SectionLabel("Osnovno")
            FormSection {
                ArticleFormNameSection(
                    uiStateHolder, viewModel, fieldActions, barcodeScanner,
                    nameScroll, nameFocus, mode, vatContent
                )
            }

            // U načinu VAT_IN_BASICS sekcija cijena se ne prikazuje.
            if (mode != ArticleFormCards.VAT_IN_BASICS) {
                // The header reads "Cijena" when a default price list exists and "PDV i
                // cjenovnici" otherwise.
                SectionLabel(
                    if (defaultPriceList != null) "Cijena" else "PDV i cjenovnici",
                ) { PriceListLabel(defaultPriceList) }
                FormSection {
                    PriceSection(
                        defaultPriceList, tabletPrice, vatContent, available,
                        isRental, priceScroll, priceFocus, fieldActions,
                        uiStateHolder, viewModel, vatPicker
                    )
                }
            }

            SectionLabel("Tip i kategorija")
            FormSection {
                ProductAndCategoryFields(uiState, isRental, viewModel, pickingCategoryState)
            }

            SectionLabel("Prodaja")
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) {
                // The measure unit can only be changed for non-rental articles, and a null id from
                // the sheet is ignored.
                MeasureUnitRow(uiState.measureUnits, uiState.selectedMeasureUnitId, !isRental) { id ->
                    id?.let { MeasureUnitChangeHandler(viewModel, it) }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }

    if (pickingCategory) {
        // Choosing `CategoryPick.None` passes null to `selectCategory`, which clears the category.
        // The sheet closes after any pick or dismiss.
        CategoryPickerSheet(
            categories = uiState.categories,
            selected = uiState.selectedCategoryId?.let { CategoryPick.One(it) } ?: CategoryPick.None,
            onSelect = { pick ->
                viewModel.selectCategory((pick as? CategoryPick.One)?.id)
                pickingCategory = false
            },
            onDismiss = { pickingCategory = false },
            subtitle = "jedna po artiklu"
        )
    }

    // Both Discard and Keep Editing clear the flag; Discard also calls `onNavigateBack`.
    if (confirmDiscard) {
        val discard = { confirmDiscard = false; onNavigateBack() }
        if (viewModel.isEditMode) {
            // In edit mode the trimmed name appears in the dialog when it is not blank. For
            // example, "  Kafa " gives „Kafa“, while a blank name falls back to "artiklu".
            val name = uiState.name.trim().takeIf { it.isNotEmpty() }
            val subject = name?.let { "artiklu „$it“" } ?: "artiklu"
            DiscardChangesDialog(subject, onKeepEditing = { confirmDiscard = false }, onDiscard = discard)
        } else {
            DiscardChangesDialog(onKeepEditing = { confirmDiscard = false }, onDiscard = discard, sentence = "Novi artikal nije sačuvan.")
        }
    }

    // Dijalog ostaje otvoren dok brisanje traje; greška brisanja se prikazuje u njemu.
    if (confirmDelete) {
        // Dismissing clears both the flag and any delete error, so reopening starts clean.
        // `isLoading` and `msgError` come from the view model while the delete runs.
        AtlasConfirmDialog(
            title = "Obriši artikal",
            text = "Da li ste sigurni da želite obrisati artikal „${uiState.name.trim()}“?",
            confirmLabel = "Obriši",
            onConfirm = {
                viewModel.delete(ConfirmDeleteAndNavigateBack(onNavigateBack, confirmDeleteState))
            },
            onDismiss = { confirmDelete = false; viewModel.clearDeleteError() },
            isLoading = uiState.isDeleting,
            msgError = uiState.deleteError
        )
    }
}

/**
 * `WEB_ROW` is used only on a tablet that also has a default price list; every other case uses
 * `PHONE`.
 */
fun articlePriceGrid(tablet: Boolean, hasDefaultPriceList: Boolean): ArticlePriceGrid =
    if (tablet && hasDefaultPriceList) ArticlePriceGrid.WEB_ROW else ArticlePriceGrid.PHONE

/**
 * Example: `(false, 0)` gives `VAT_IN_BASICS`, while `(false, 2)` or `(true, 0)` give
 * `PRICE_CARD`.
 */
fun articleFormCards(hasDefaultPriceList: Boolean, otherPriceListCount: Int): ArticleFormCards =
    if (!hasDefaultPriceList && otherPriceListCount == 0) ArticleFormCards.VAT_IN_BASICS else ArticleFormCards.PRICE_CARD

@Composable
internal fun PriceListName(name: String) {
    // Long price-list names stay on one line and end in an ellipsis, drawn at 80% of the muted
    // text colour.
    Text(
        text = name,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
        fontSize = 12.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
private fun EuroSuffix() {
    Text(
        text = "€",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 15.sp
    )
}

@Composable
private fun RentalNotice() {
    val theme = MaterialTheme.colorScheme
    // A tinted box with a border in the primary colour, so the rental notice stands apart from the
    // form cards.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(theme.primary.copy(alpha = 0.08f))
            .border(1.dp, theme.primary.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(AppIcons.lezaljke, contentDescription = null, modifier = Modifier.size(18.dp), tint = theme.primary)
        Text(
            text = "Sistemski artikal za izdavanje ležaljki. Tip i cijena su zaključani — cijena izdavanja se postavlja po ležaljci u rasporedu. Naziv i PDV grupu možete izmijeniti.",
            fontSize = 13.sp,
            color = theme.onSurfaceVariant,
            lineHeight = 18.sp
        )
    }
}

// MARK: - Vat picker

fun vatChoiceLabel(group: VatGroup): String {
    // Sheet options always show the rate and add the short name when there is one. For example, a
    // group named "VAT A" gives the rate followed by " · A".
    val rate = vatRate(group)
    val short = vatShortName(group) ?: return rate
    return "$rate · $short"
}

/**
 * Returns null when the description is missing or only whitespace, so the sheet shows no empty
 * supporting line.
 */
fun vatChoiceSupporting(group: VatGroup): String? = group.description?.trim()?.takeIf { it.isNotEmpty() }

/** Naziv grupe se dodaje uz stopu samo kad druga grupa ima istu stopu. */
fun vatFieldLabel(group: VatGroup, all: List<VatGroup>): String {
    // Other groups are compared by id, so a group never matches itself. For example, two groups
    // with ids 1 and 2 that both format to "0%" each show their short name, while a group with a
    // unique rate shows only the rate.
    val rate = vatRate(group)
    val needsName = all.any { other -> other.id != group.id && vatRate(other) == rate }
    if (!needsName) return rate
    val short = vatShortName(group) ?: return rate
    return "$rate · $short"
}

private fun vatRate(group: VatGroup): String = "${formatVat(group.percentage)}%"

/**
 * Drops a leading "VAT " in any letter case. It returns null when nothing is left, or when the
 * rest, with spaces removed, equals the rate string, so a name that only repeats the rate is not
 * shown twice. A bare "VAT" has no trailing space and is kept as is.
 */
private fun vatShortName(group: VatGroup): String? {
    val key = "VAT "
    val trimmed = group.name.trim()
        .let { if (it.startsWith(key, ignoreCase = true)) it.drop(key.length).trim() else it }
    if (trimmed.isEmpty() || trimmed.replace(" ", "") == vatRate(group)) return null
    return trimmed
}

@Composable
internal fun VatPicker(
    vatGroups: List<VatGroup>,
    selectedId: Int?,
    isError: Boolean,
    onSelect: (Int?) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    // Group ids are strings parsed to Int. A group with a non-numeric id never matches
    // `selectedId` and is left out of the sheet's options.
    val current = vatGroups.firstOrNull { it.id.toIntOrNull() == selectedId }
    PickerField(
        valueLabel = current?.let { vatFieldLabel(it, vatGroups) },
        placeholder = "Izaberite",
        onClick = { open = true },
        trailingIcon = AppIcons.expandMore,
        isError = isError,
    )
    if (open) {
        // `toMap` keeps the last group for a repeated numeric id. The same map supplies both the
        // option labels and the supporting text.
        val byId = vatGroups.mapNotNull { group -> group.id.toIntOrNull()?.let { it to group } }.toMap()
        ChoiceSheet(
            title = "PDV",
            options = byId.map { (id, group) -> id as Int? to vatChoiceLabel(group) },
            selectedId = selectedId,
            onSelect = { id -> id?.let(onSelect) },
            onDismiss = { open = false },
            optionSupporting = { id -> id?.let { byId[it]?.let(::vatChoiceSupporting) } },
        )
    }
}

// MARK: - Measure-unit picker

/** Red za izbor jedinice mjere; klik otvara listu jedinica. */
@Composable
private fun MeasureUnitRow(
    units: List<MeasureUnit>,
    selectedId: Int?,
    enabled: Boolean,
    onSelect: (Int?) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    // With no matching unit the row shows "—"; the sheet still lists every unit.
    val current = units.firstOrNull { it.id == selectedId }
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(enabled = enabled) { open = true },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Jedinica mjere", fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(
            text = current?.let { "${it.name} (${it.displaySymbol})" } ?: "—",
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        if (enabled) {
            Icon(AppIcons.chevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    if (open) {
        ChoiceSheet(
            title = "Jedinica mjere",
            // ime jedinice uz simbol u zagradi
            options = units.map { it.id to "${it.name} (${it.displaySymbol})" },
            selectedId = selectedId,
            onSelect = { id: Int? -> id?.let(onSelect) },
            onDismiss = { open = false }
        )
    }
}
