/*
 * Shows the categories from CategoriesViewModel as a list grouped by type, and lets the user
 * create, edit and delete them. CategoriesScreen holds two pieces of screen state: editing opens
 * CategoryEditSheet for a new or existing category, and pendingDelete opens the delete
 * confirmation. The view model's create, update and delete calls take callbacks that clear this
 * state. The sheet keeps its own field state keyed on the edit and validates through
 * categorySheetErrors before calling onSave. Every way of closing it first checks for unsaved
 * input, which can raise a discard dialog instead.
 */
package me.jalvavia.ui.articles

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.article.CategoryType
import me.jalvavia.ui.auth.compose.theme.themedTopAppBarColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.AtlasConfirmDialog
import me.jalvavia.ui.common.AtlasCreateFab
import me.jalvavia.ui.common.AtlasTextField
import me.jalvavia.ui.common.DiscardChangesDialog
import me.jalvavia.ui.common.FieldLabel
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.SheetHeader
import me.jalvavia.ui.common.TopBarHairline
import me.jalvavia.ui.common.dismissKeyboardOnTapOutside
import me.jalvavia.ui.common.fieldErrorText
import me.jalvavia.ui.common.findActivity
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.ui.common.rememberFabExpanded
import me.jalvavia.ui.common.rememberKeyboardOverlapPx
import me.jalvavia.util.NameOrder
import me.jalvavia.util.countMe
import me.jalvavia.util.log.FileLogger

/**
 * Returned by categoryTypeMessage as the non-error line under the type picker while no type is
 * chosen.
 */
const val CATEGORY_TYPE_HINT = "Izaberite tip"

/**
 * The when has no else branch, so each CategoryType value must have an icon listed here or the
 * code does not compile.
 */
private val CategoryType.icon: ImageVector
    get() = when (this) {
        CategoryType.FOOD -> AppIcons.food
        CategoryType.DRINKS -> AppIcons.drinks
        CategoryType.OTHER -> AppIcons.moreHorizontal
    }

/** Non-empty groups in display order, each sorted by name. */
fun categorySections(categories: List<Category>): List<Pair<CategoryType, List<Category>>> =
    CategoryType.displayOrder.mapNotNull { type ->
        categories
            .filter { it.type == type }
            .sortedWith(NameOrder.by { it.name })
            .takeIf { it.isNotEmpty() }
            ?.let { type to it }
    }

/**
 * Checks both fields at once so the sheet can mark every missing field in one pass. A name of only
 * spaces counts as missing, e.g. "  " with a null type yields both messages.
 */
fun categorySheetErrors(name: String, type: CategoryType?): CategorySheetErrors =
    CategorySheetErrors(
        if (name.isBlank()) "Unesite ime kategorije" else null,
        if (type == null) "Izaberite tip kategorije" else null,
    )

/** The line under the type picker: the error when there is one, otherwise a hint while nothing is picked. */
fun categoryTypeMessage(type: CategoryType?, typeError: String?): Pair<String, Boolean>? = when {
    // An error wins over the hint: with a null type and an error set, the result is the error with
    // true, so it is drawn in the error colour.
    typeError != null -> typeError to true
    // False means the hint is drawn in the muted colour; once a type is picked and no error is set
    // the result is null and no line is shown.
    type == null -> CATEGORY_TYPE_HINT to false
    else -> null
}

/**
 * Owns the list, the create button, the edit sheet and the delete dialog; the sheet and dialog are
 * composed after the Scaffold, each only while its state is non-null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesScreen(
    viewModel: CategoriesViewModel,
    onNavigateBack: () -> Unit,
) {
    // Any new state from the view model recomposes the screen, the open sheet and the dialog.
    val uiState by viewModel.uiState.collectAsState()
    // Null means no editor is open; CategoryEdit.New or Existing selects whether CategoryEditSheet
    // starts empty or from a category.
    var editing by remember { mutableStateOf<CategoryEdit?>(null) }
    // Kept apart from editing so the delete dialog can open while the sheet is still composed and
    // can close without closing it.
    var pendingDelete by remember { mutableStateOf<Category?>(null) }
    // Shared by the LazyColumn and the FAB, which reads its expanded state from it.
    val listState = rememberLazyListState()
    // True only when no categories are present, nothing is loading and an error is set, e.g. after
    // a failed first load; the FAB is then hidden and the list shows just the error banner.
    val fresh = uiState.categories.isEmpty() && !uiState.isLoading && uiState.error != null
    // Decides whether the FAB hides while the editor is open.
    val tablet = isTabletScreen()

    Scaffold(
        modifier = Modifier.dismissKeyboardOnTapOutside(),
        topBar = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                TopAppBar(
                    title = { Text("Kategorije") },
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack) {
                            Icon(AppIcons.back, contentDescription = "Nazad")
                        }
                    },
                    colors = themedTopAppBarColors(),
                )
                // Sits in the topBar slot under the app bar, so the Scaffold's content padding
                // already includes its height.
                TopBarHairline()
            }
        },
        floatingActionButton = {
            // On a tablet the FAB stays hidden while the editor is open.
            if (!fresh && (!tablet || editing == null)) {
                // Sets editing to New, which opens an empty sheet; on phones the FAB stays visible
                // while a sheet is open.
                AtlasCreateFab(
                    label = "Nova kategorija",
                    expanded = listState.rememberFabExpanded(),
                    onClick = { editing = CategoryEdit.New },
                )
            }
        },
    ) { scaffoldPadding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(scaffoldPadding)) {
            // Types with no categories produce no section, so they get no header.
            val sections = categorySections(uiState.categories)
            // The error banner comes first, then for each section a header keyed by its type and
            // one row per category keyed by id; LazyColumn keys must not repeat, so ids have to be
            // unique within the list.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // Present only while the state carries an error; closing it asks the view model to
                // clear that error.
                uiState.error?.let { message ->
                    item { InlineError(message, onClose = { viewModel.clearError() }) }
                }
                sections.forEach { (type, categories) ->
                    item(key = type) { GroupHeader(type, categories.size) }
                    items(categories, key = { it.id }) { category ->
                        CategoryRow(category, onClick = { editing = CategoryEdit.Existing(category) })
                    }
                }
            }
        }
    }

    // Copied to a local val so the value stays fixed and smart-castable inside the lambdas below,
    // even if editing changes.
    val edit = editing
    edit?.let { current ->
        CategoryEditSheet(
            edit = current,
            saving = uiState.isSaving,
            saveError = uiState.saveError,
            onSave = { name, type ->
                when (current) {
                    // The callback closes the sheet only when the view model invokes it; until
                    // then the sheet stays open, with saving and saveError taken from the state.
                    CategoryEdit.New -> viewModel.createCategory(name, type) { editing = null }
                    is CategoryEdit.Existing ->
                        viewModel.updateCategory(current.category.id, name, type) { editing = null }
                }
            },
            onDelete = { (current as? CategoryEdit.Existing)?.let { pendingDelete = it.category } },
            onDismiss = {
                if (!uiState.isSaving) {
                    // Reached only while no save is running, so the sheet cannot close under a
                    // request; the save error is cleared too, so it does not show in the next
                    // sheet.
                    editing = null
                    viewModel.clearSaveError()
                }
            },
        )
    }

    // Articles stay when their category is deleted, so a non-empty category says so.
    pendingDelete?.let { target ->
        val productCount = target.productCount?.takeIf { it > 0 }
        // A productCount of null or 0 gives no note; otherwise, e.g. 3, the note states the count,
        // using the singular wording only when the count is exactly 1.
        AtlasConfirmDialog(
            title = "Obriši kategoriju",
            message = "Da li ste sigurni da želite obrisati kategoriju „${target.name}“? Ova akcija se ne može poništiti.",
            confirmText = "Obriši",
            busy = uiState.isDeleting,
            note = productCount
                ?.let {
                    "Kategorija ima ${it.countMe("artikal", "artikla", "artikala")}. " +
                        (if (it == 1) "Artikal se ne briše, samo ostaje" else "Artikli se ne brišu, samo ostaju") +
                        " bez ove kategorije."
                },
            error = uiState.deleteError,
            onConfirm = {
                viewModel.deleteCategory(target.id) {
                    // If the open sheet edits the category just deleted it is closed as well; a
                    // sheet for another category stays open.
                    if ((editing as? CategoryEdit.Existing)?.category?.id == target.id) {
                        editing = null
                    }
                    // Cleared inside the callback, so the dialog stays open, with busy set from
                    // isDeleting, until the view model calls back.
                    pendingDelete = null
                }
            },
            onDismiss = {
                pendingDelete = null
                viewModel.clearDeleteError()
            },
        )
    }
}

/**
 * One tappable row at least 52dp tall; the name takes the width left after the count and chevron
 * and is cut to one line with an ellipsis, so those two stay visible.
 */
@Composable
internal fun CategoryRow(
    category: Category,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = category.name,
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // No count text when productCount is null; a count of 0 is still shown here, unlike in the
        // delete dialog.
        category.productCount?.let { count ->
            Text(
                text = count.countMe("artikal", "artikla", "artikala"),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 12.dp, end = 4.dp),
            )
        }

        Icon(
            AppIcons.chevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Section header with the type's icon, its display name in upper case and the number of categories
 * in the section, as counted by the caller.
 */
@Composable
internal fun GroupHeader(
    type: CategoryType,
    count: Int,
) {
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            type.icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = type.displayName.uppercase(),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            letterSpacing = 0.7.sp,
        )
        Text(
            text = count.toString(),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
        )
    }
}

/**
 * Banner at the top of the list; the message takes the width left after the icon and the close
 * button, so a long message wraps instead of pushing the button out.
 */
@Composable
internal fun InlineError(
    message: String,
    onClose: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(scheme.errorContainer)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(AppIcons.error, contentDescription = null, tint = scheme.error)
        Spacer(Modifier.width(8.dp))
        Text(message, color = scheme.onErrorContainer, modifier = Modifier.weight(1f))
        IconButton(onClick = onClose) {
            Icon(AppIcons.close, contentDescription = "Zatvori")
        }
    }
}

/**
 * Field and error state is remembered with edit as key, so opening a different edit starts from
 * that edit's values, while the focus and bring-into-view requesters last as long as the sheet.
 * While saving is true, closing the sheet is refused and delete is disabled.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CategoryEditSheet(
    edit: CategoryEdit,
    saving: Boolean,
    saveError: String?,
    onSave: (name: String, type: CategoryType) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    val existing = (edit as? CategoryEdit.Existing)?.category
    // Starts from the existing name, or empty for a new category; the name is trimmed only when
    // compared and saved, not while typing.
    var name by remember(edit) { mutableStateOf(existing?.name ?: "") }
    // Null for a new category, which is the state categoryTypeMessage treats as nothing picked.
    var type by remember(edit) { mutableStateOf(existing?.type) }
    var nameError by remember(edit) { mutableStateOf<String?>(null) }
    var typeError by remember(edit) { mutableStateOf<String?>(null) }
    val nameFocus = remember { FocusRequester() }
    val nameBring = remember { BringIntoViewRequester() }
    val typeBring = remember { BringIntoViewRequester() }

    // The screen-level controller; used only until the sheet content has set kbd.
    val keys = LocalSoftwareKeyboardController.current
    // The keyboard controller as seen from inside the sheet's own window.
    val kbd = remember { mutableStateOf<SoftwareKeyboardController?>(null) }
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()

    // A new category starts with the cursor in the name field.
    LaunchedEffect(edit) {
        // Runs again only when edit changes; an existing category opens with no field focused.
        if (existing == null) nameFocus.requestFocus()
    }

    // Whether a save would send anything.
    val changed = if (existing == null) {
        // For a new category only the name counts here; a missing type is caught by validation in
        // submit instead.
        name.isNotBlank()
    } else {
        // The trimmed name is compared, so " Kafa " against a stored "Kafa" with the same type
        // counts as no change.
        name.trim() != existing.name || type != existing.type
    }
    // Whether closing would lose input.
    val dirty = if (existing == null) name.isNotBlank() || type != null else changed
    // Raised instead of closing whenever dirty is true; the dialog composed at the end then either
    // closes the sheet or keeps it.
    var askDiscard by remember(edit) { mutableStateOf(false) }
    // Its only use is as the key around the sheet; each increment disposes of the sheet and
    // creates it again.
    var appearance by remember(edit) { mutableIntStateOf(0) }

    // With no errors and a type set, it saves the trimmed name only if something changed,
    // otherwise it just closes, e.g. pressing save on an unedited existing category sends nothing.
    // On errors it marks each bad field, then either focuses the name and shows the keyboard, or,
    // when only the type is missing, hides the keyboard and scrolls the type picker into view.
    val submit = {
        val errors = categorySheetErrors(name, type)
        val selected = type
        if (errors.none && selected != null) {
            if (changed) {
                onSave(name.trim(), selected)
            } else {
                onDismiss()
            }
        } else {
            nameError = errors.name
            typeError = errors.type
            if (errors.name == null) {
                FileLogger.i("CategoriesScreen", "Save: new category without a Tip — Tip marked, nothing sent")
            }
            // Runs in a coroutine because bringIntoView suspends.
            scope.launch {
                if (errors.name != null) {
                    // kbd is set by the sheet content, so the sheet's own controller is used when
                    // present and keys only as a fallback.
                    nameFocus.requestFocus()
                    (kbd.value ?: keys)?.show()
                    nameBring.bringIntoView()
                } else {
                    (kbd.value ?: keys)?.hide()
                    typeBring.bringIntoView()
                }
            }
        }
    }

    // Used by the close button: does nothing while saving, raises the discard dialog when input
    // would be lost, and closes otherwise.
    fun requestClose() {
        if (!saving) {
            if (dirty) {
                FileLogger.i("CategoriesScreen", "Category sheet: ✕ with unsaved changes — asking „Odbaciti izmjene?“")
                askDiscard = true
            } else {
                onDismiss()
            }
        }
    }

    // Bumping appearance recreates the sheet, so a refused dismiss leaves it open.
    key(appearance) {
        // While saving the dismiss is refused by recreating the sheet. With unsaved input the
        // discard dialog is raised and the sheet recreated so it stays open behind the dialog.
        // Otherwise the sheet closes through onDismiss.
        AtlasBottomSheet(
            onDismissRequest = {
                if (saving) {
                    appearance++
                } else if (dirty) {
                    FileLogger.i(
                        "CategoriesScreen",
                        "Category sheet: dismissed with unsaved changes — asking „Odbaciti izmjene?“",
                    )
                    askDiscard = true
                    appearance++
                } else {
                    onDismiss()
                }
            },
        ) {
            val sheetKeys = LocalSoftwareKeyboardController.current
            // Publishes the sheet's controller to kbd after each composition, so submit, which is
            // defined outside this content, can reach it.
            SideEffect { kbd.value = sheetKeys }

            // Uses the activity's decor view when one is found and the current view otherwise; the
            // keyboard counts as open if either the measured overlap or the IME inset is above
            // zero.
            val decorView = LocalContext.current.findActivity()?.window?.decorView ?: LocalView.current
            val keyboardOpen = rememberKeyboardOverlapPx(decorView) > 0 ||
                WindowInsets.ime.getBottom(LocalDensity.current) > 0
            // Spacing is tighter while the keyboard is open: 8dp instead of 14dp between blocks
            // and 4dp instead of 6dp inside a field.
            val gap = if (keyboardOpen) 8.dp else 14.dp
            val fieldGap = if (keyboardOpen) 4.dp else 6.dp

            // imePadding lifts the content above the keyboard and navigationBarsPadding keeps it
            // clear of the navigation bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(bottom = if (keyboardOpen) 8.dp else 16.dp),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                SheetHeader(
                    if (existing == null) "Nova kategorija" else "Uredi kategoriju",
                    actions = {
                        if (existing != null) {
                            // Offered only for existing categories and disabled while saving; it
                            // sets pendingDelete on the screen and leaves the sheet open.
                            IconButton(onClick = onDelete, enabled = !saving) {
                                Icon(AppIcons.delete, contentDescription = "Obriši")
                            }
                        }
                        IconButton(onClick = { requestClose() }) {
                            Icon(AppIcons.close, contentDescription = "Zatvori")
                        }
                    },
                )

                // With fill = false the fields take only the height they need, up to what is left,
                // and scroll inside it, so the header and save button stay visible when space is
                // short.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(gap),
                ) {
                    // The requester wraps the whole name block, so submit scrolls the error line
                    // into view along with the field.
                    Column(
                        modifier = Modifier.bringIntoViewRequester(nameBring),
                        verticalArrangement = Arrangement.spacedBy(fieldGap),
                    ) {
                        FieldLabel("Ime", true)
                        // Typing clears the name error at once; it returns only on the next
                        // submit. Done submits only when something changed and the name is
                        // non-blank, otherwise it just drops focus, so Done on an empty new name
                        // never shows the error.
                        AtlasTextField(
                            value = name,
                            onValueChange = {
                                name = it
                                nameError = null
                            },
                            modifier = Modifier.focusRequester(nameFocus),
                            placeholder = "npr. Kafa",
                            isError = nameError != null,
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Sentences,
                                imeAction = ImeAction.Done,
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = {
                                    if (changed && name.isNotBlank()) submit() else focus.clearFocus()
                                },
                            ),
                        )
                        nameError?.let {
                            Text(it, color = fieldErrorText(), fontSize = 12.sp)
                        }
                    }

                    Column(
                        modifier = Modifier.bringIntoViewRequester(typeBring),
                        verticalArrangement = Arrangement.spacedBy(fieldGap),
                    ) {
                        FieldLabel("Tip", true)
                        // Keyed on the selected type and on whether an error is shown, so
                        // OptionSelector is recreated whenever either changes.
                        key(type, typeError != null) {
                            OptionSelector(
                                CategoryType.displayOrder.map { OptionItem(it, it.displayName) },
                                type,
                                {
                                    type = it
                                    typeError = null
                                },
                                modifier = if (typeError != null) {
                                    Modifier.border(1.dp, MaterialTheme.colorScheme.error, RoundedCornerShape(12.dp))
                                } else Modifier,
                                itemHeight = 42.dp,
                            )
                        }
                        // Shows the type error in the error colour, or the hint while nothing is
                        // picked; nothing once a type is set.
                        categoryTypeMessage(type, typeError)?.let { (message, isError) ->
                            Text(
                                message,
                                color = if (isError) fieldErrorText() else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                            )
                        }
                    }
                }

                // The extra gap above the button is dropped while the keyboard is open, saving
                // height.
                if (!keyboardOpen) {
                    Spacer(Modifier.height(4.dp))
                }

                // Hidden while saving, so an error from an earlier attempt is not shown during a
                // new one.
                if (saveError != null && !saving) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Icon(
                            AppIcons.info,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = MaterialTheme.colorScheme.error,
                        )
                        Text(saveError, color = fieldErrorText(), fontSize = 12.sp)
                    }
                }

                // Shows loading while saving; submit chooses between saving, closing and marking
                // errors.
                PrimaryActionButton("Sačuvaj", onClick = { submit() }, loading = saving)
            }
        }
    }

    // Keep editing only hides the dialog; discard also calls onDismiss, which the screen ignores
    // while a save is running.
    if (askDiscard) {
        val discard = {
            askDiscard = false
            onDismiss()
        }
        if (existing != null) {
            // Names the category by its current trimmed name, e.g. "Kafa " gives the subject with
            // „Kafa“; an empty name falls back to the plain word.
            val subject = name.trim().takeIf { it.isNotEmpty() }?.let { "kategoriji „$it“" } ?: "kategoriji"
            DiscardChangesDialog(subject, { askDiscard = false }, discard)
        } else {
            DiscardChangesDialog(
                onKeepEditing = { askDiscard = false },
                onDiscard = discard,
                sentence = "Nova kategorija nije sačuvana.",
            )
        }
    }
}
