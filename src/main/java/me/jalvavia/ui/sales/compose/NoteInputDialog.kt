package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import me.jalvavia.R
import me.jalvavia.data.repository.ArticleNoteRepository
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.AtlasTextField
import me.jalvavia.ui.common.DialogScrollArea
import me.jalvavia.ui.common.atlasSwitchColors
import me.jalvavia.ui.common.isShortDialogScreen
import me.jalvavia.ui.common.useIsOffline

/** Separator between combined note fragments (canonical `", "`). */
private const val NOTE_SEP = ", "

/** Visual scale of the switch inside [RememberNotePill]. */
private const val PILL_SWITCH_SCALE = 0.75f

/**
 * Inner content of the note dialog: the scrollable note input + presets, then the pinned
 * save button.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.NoteInputContent(
    currentNote: String,
    onConfirm: (String) -> Unit,
    uiScale: Float = 1f,
    savedNotes: List<String> = emptyList(),
    /** Stores a brand-new note as a preset; called on confirm only when "Zapamti" is on. */
    onSavePreset: ((String) -> Unit)? = null,
    /** Reports whether the typed note differs from [currentNote]. */
    onEditedChange: (Boolean) -> Unit = {},
) {
    // This is seeded from currentNote once. A later change to currentNote does not reset text
    // already in the field.
    var noteText by remember { mutableStateOf(currentNote) }
    val edited = noteEdited(currentNote, noteText)
    // rememberUpdatedState lets the long-lived effects call the latest callback without
    // restarting.
    val reportEdited by rememberUpdatedState(onEditedChange)
    LaunchedEffect(edited) { reportEdited(edited) }
    // Reports false on leaving composition, so the host never keeps an edited flag for a dialog
    // that is gone.
    DisposableEffect(Unit) { onDispose { reportEdited(false) } }
    // Filter typed into the preset search field.
    var noteQuery by remember { mutableStateOf("") }
    // Whether a new note is also saved as a preset on confirm. Off by default.
    var rememberNote by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val noteRequester = remember { FocusRequester() }
    val searchRequester = remember { FocusRequester() }

    // While the note field or the search field is focused the presets move into a single
    // horizontal row below the scroll area so the save button stays reachable.
    var noteTextFocused by remember { mutableStateOf(false) }
    var chipSearchFocused by remember { mutableStateOf(false) }
    var chipSearchExpanded by remember { mutableStateOf(false) }
    val chipsAvailable = savedNotes.isNotEmpty()
    val anyKeyboardVisible = noteTextFocused || chipSearchFocused
    val hideChipsAndShowCompressPill = chipsAvailable && anyKeyboardVisible
    // The full search field stays visible while it holds focus or was just expanded, and is hidden
    // while the note field owns the keyboard.
    val showChipsSearchPill = chipsAvailable && (!anyKeyboardVisible || chipSearchFocused || chipSearchExpanded)
    val shortDialog = isShortDialogScreen()
    val showComposeRow = chipsAvailable || onSavePreset != null
    val fieldTextStyle =
        if (uiScale >= 1.2f) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium

    // A note is new when its normalised, case-folded form matches no existing preset.
    val isOffline = useIsOffline()
    // Locale.ROOT keeps the case fold the same on every device locale. A blank note folds to empty
    // and never counts as new.
    val candidate = ArticleNoteRepository.normalize(noteText).lowercase(Locale.ROOT)
    val isNewNote = candidate.isNotEmpty() &&
        savedNotes.none { ArticleNoteRepository.normalize(it).lowercase(Locale.ROOT) == candidate }
    val containsComma = ',' in noteText
    // A comma blocks saving because chips are matched and joined on ", " boundaries. A preset
    // holding one would look like several fragments once put into a note.
    val canSave = onSavePreset != null && isNewNote && !containsComma
    // Notes longer than 200 characters can't be remembered.
    val tooLong = noteText.trim().length > 200
    val zapamtiDisabled = isOffline || tooLong
    // While a keyboard is up, the "Zapamti" control moves from under the field into the pinned row
    // below the scroll area.
    val rememberPinned = canSave && anyKeyboardVisible

    // Switch "Zapamti" off as soon as the text stops being a storable new note.
    LaunchedEffect(canSave) { if (!canSave) rememberNote = false }

    // Single confirm path — the only place a preset is written, and only when "Zapamti" is on.
    val confirm = remember(canSave, zapamtiDisabled, onSavePreset, onConfirm) {
        {
            // zapamtiDisabled is checked again because rememberNote can stay true while offline.
            // The switch only hides it, so nothing is stored until the note can be saved.
            if (canSave && rememberNote && !zapamtiDisabled) onSavePreset?.invoke(noteText.trim())
            onConfirm(noteText.trim())
        }
    }

    // Auto-focus the note field on open so the keyboard rises right away.
    LaunchedEffect(Unit) {
        // Runs on first composition only, not again when recomposing.
        noteRequester.requestFocus()
        keyboard?.show()
    }
    // Focus the search field once it has been opened from the search pill.
    LaunchedEffect(chipSearchExpanded) { if (chipSearchExpanded) searchRequester.requestFocus() }

    // Filter the presets by the search query, but always keep the chips the typed note is built from
    // so a chip that is part of the note can still be tapped to remove it.
    val filteredNotes = savedNotes.filter { isNoteChipActive(noteText, it) || it.contains(noteQuery, ignoreCase = true) }

    DialogScrollArea {
        val noteFieldModifier = Modifier.focusRequester(noteRequester).onFocusChanged { noteTextFocused = it.isFocused }
        // On short screens with the preset row showing, the field drops to 2 lines while typing to
        // leave room for the pinned row and the save button.
        AtlasTextField(
            value = noteText,
            onValueChange = { noteText = it },
            modifier = noteFieldModifier,
            placeholder = "Unesi napomenu…",
            singleLine = false,
            maxLines = if (anyKeyboardVisible && shortDialog && showComposeRow) 2 else 3,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            textStyle = fieldTextStyle,
        )
        // "Zapamti" switch directly beneath the note field while it isn't pinned to the preset row.
        if (canSave && !rememberPinned) {
            Spacer(Modifier.height(4.dp * uiScale))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.note_remember_label),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = if (uiScale >= 1.2f) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
                    )
                    if (zapamtiDisabled) {
                        Text(
                            stringResource(if (tooLong) R.string.note_remember_too_long else R.string.note_remember_offline),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Shown off while disabled without clearing rememberNote.
                Switch(
                    checked = rememberNote && !zapamtiDisabled,
                    onCheckedChange = { rememberNote = it },
                    enabled = !zapamtiDisabled,
                    colors = atlasSwitchColors(),
                )
            }
        }
        // This shows exactly when the comma is the only reason the note cannot be remembered.
        if (onSavePreset != null && isNewNote && containsComma) {
            Spacer(Modifier.height(4.dp * uiScale))
            Text(
                stringResource(R.string.note_remember_comma),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Previous notes as chips that toggle their comma-joined presence in the note.
        if (chipsAvailable) {
            if (showChipsSearchPill) {
                Spacer(Modifier.height(12.dp * uiScale))
                val searchFieldModifier = Modifier
                    .focusRequester(searchRequester)
                    .onFocusChanged {
                        chipSearchFocused = it.isFocused
                        // Losing focus also collapses the expanded search, so the pill returns
                        // while the note field is being typed in.
                        if (!it.isFocused) chipSearchExpanded = false
                    }
                val searchKeyboardActions = KeyboardActions(
                    onSearch = {
                        keyboard?.hide()
                        focusManager.clearFocus()
                    },
                )
                AtlasTextField(
                    value = noteQuery,
                    onValueChange = { noteQuery = it },
                    modifier = searchFieldModifier,
                    placeholder = "Traži napomenu…",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = searchKeyboardActions,
                    leadingIcon = { Icon(AppIcons.search, contentDescription = null) },
                    trailingIcon = { if (chipSearchFocused) Icon(AppIcons.check, contentDescription = null) },
                    textStyle = fieldTextStyle,
                )
            }
            if (!hideChipsAndShowCompressPill) {
                Spacer(Modifier.height(8.dp * uiScale))
                if (filteredNotes.isEmpty()) {
                    Text(
                        stringResource(R.string.note_search_empty),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // The chip grid is capped at 160 dp times the scale and scrolls on its own, so
                    // many presets cannot push the save button away.
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 160.dp * uiScale)
                            .verticalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        filteredNotes.forEach { nt ->
                            NotePresetChip(
                                label = nt,
                                active = isNoteChipActive(noteText, nt),
                                onClick = { noteText = toggleNoteChip(noteText, nt) },
                                uiScale = uiScale,
                            )
                        }
                    }
                }
            }
        }
    }
    // While typing: a single horizontally scrolling row with the "Zapamti" pill, the search pill
    // and the preset chips.
    if (hideChipsAndShowCompressPill || rememberPinned) {
        Spacer(Modifier.height(8.dp * uiScale))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (rememberPinned) {
                val zapamtiOn = rememberNote && !zapamtiDisabled
                val zapamtiDescription = when {
                    !zapamtiDisabled -> null
                    tooLong -> stringResource(R.string.note_remember_too_long)
                    else -> stringResource(R.string.note_remember_offline)
                }
                RememberNotePill(
                    checked = zapamtiOn,
                    enabled = !zapamtiDisabled,
                    reason = zapamtiDescription,
                    onCheckedChange = { rememberNote = it },
                    uiScale = uiScale,
                )
            }
            if (hideChipsAndShowCompressPill) {
                // The pill stands in for the search field only while that field is hidden, so the
                // two never show together.
                if (!showChipsSearchPill) {
                    NoteSearchPill(query = noteQuery, onClick = { chipSearchExpanded = true }, uiScale = uiScale)
                }
                filteredNotes.forEach { nt ->
                    val active = isNoteChipActive(noteText, nt)
                    NotePresetChip(
                        label = nt,
                        active = active,
                        onClick = { noteText = toggleNoteChip(noteText, nt) },
                        uiScale = uiScale,
                    )
                }
                if (filteredNotes.isEmpty()) {
                    Text(
                        stringResource(R.string.note_search_empty),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
            }
        }
    }
    Spacer(Modifier.height((if (isShortDialogScreen()) 12.dp else 16.dp) * uiScale))
    Button(
        onClick = confirm,
        modifier = Modifier.fillMaxWidth().height(52.dp * uiScale),
        shape = MaterialTheme.shapes.medium,
        colors = themedPrimaryButtonColors(),
    ) {
        Text(
            stringResource(R.string.save),
            fontWeight = FontWeight.Bold,
            style = if (uiScale >= 1.2f) MaterialTheme.typography.titleMedium else MaterialTheme.typography.labelLarge,
        )
    }
}

/** One tappable note preset as a selectable pill: primary fill with a check icon when [active],
 *  surface fill with a thin border and a plus icon otherwise. */
@Composable
private fun NotePresetChip(label: String, active: Boolean, onClick: () -> Unit, uiScale: Float) {
    val cs = MaterialTheme.colorScheme
    val accent = themedPrimaryButtonColors()
    val pillShape = RoundedCornerShape(50)
    val fg = if (active) accent.contentColor else cs.onSurface
    // Keyed on active, so the chip restarts its composition when its state flips.
    key(active) {
        Row(
            modifier = Modifier
                .height(34.dp * uiScale)
                .widthIn(max = 240.dp)
                .clip(pillShape)
                .background(if (active) accent.containerColor else cs.surface)
                .then(if (!active) Modifier.border(1.dp, AtlasFormColors.fieldBorder, pillShape) else Modifier)
                .selectable(selected = active, role = Role.Checkbox, onClick = onClick)
                .padding(start = 10.dp, end = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (active) AppIcons.check else AppIcons.add,
                contentDescription = null, modifier = Modifier.size(16.dp), tint = fg,
            )
            Text(
                text = label,
                color = fg, fontSize = 14.sp, fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
        }
    }
}

/**
 * The "Zapamti" switch as a contained pill: surface fill with a thin [AtlasFormColors] border,
 * the whole pill toggleable, and a small inert switch showing the state. [reason], when given,
 * replaces the label.
 */
@Composable
private fun RememberNotePill(
    checked: Boolean,
    enabled: Boolean,
    reason: String?,
    onCheckedChange: (Boolean) -> Unit,
    uiScale: Float,
) {
    val cs = MaterialTheme.colorScheme
    val pillShape = RoundedCornerShape(50)
    // Keyed on checked and enabled, so the pill restarts its composition when either changes.
    key(checked, enabled) {
        Row(
            modifier = Modifier
                .height(34.dp * uiScale)
                .clip(pillShape)
                .background(cs.surface)
                .border(1.dp, AtlasFormColors.fieldBorder, pillShape)
                .toggleable(
                    value = checked,
                    enabled = enabled,
                    role = Role.Switch,
                    onValueChange = onCheckedChange,
                )
                .padding(start = 12.dp, end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                reason ?: "Zapamti",
                color = if (enabled) cs.onSurface else cs.onSurfaceVariant,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Drop the M3 Switch's minimum touch size so the pill hugs the scaled-down switch.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                Switch(
                    checked = checked,
                    onCheckedChange = null,
                    modifier = Modifier.scaledLayout(PILL_SWITCH_SCALE),
                    enabled = enabled,
                    colors = atlasSwitchColors(),
                )
            }
        }
    }
}

/**
 * Shrinks a composable's layout to [scale]× its measured size, unlike a draw-only `scale()`
 * which leaves the unscaled layout box reserving space.
 */
private fun Modifier.scaledLayout(scale: Float) = this.layout { measurable, constraints ->
    // Measure without minimum constraints, then report the scaled size.
    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    // Example at a 0.75 scale: a child measured at 52×32 reports 39×24, and it is placed at (-6,
    // -4) (Kotlin integer division truncates -13/2 to -6). The layer then scales it about its
    // centre, so the drawing lands inside the smaller box.
    val w = (placeable.width * scale).roundToInt()
    val h = (placeable.height * scale).roundToInt()
    layout(w, h) {
        placeable.placeWithLayer((w - placeable.width) / 2, (h - placeable.height) / 2) {
            scaleX = scale
            scaleY = scale
        }
    }
}

/**
 * The collapsed quick-search pill: a round pill with a search icon that shows the current query,
 * if any, and opens the search field when tapped.
 */
@Composable
private fun NoteSearchPill(query: String, onClick: () -> Unit, uiScale: Float) {
    val cs = MaterialTheme.colorScheme
    val pillShape = RoundedCornerShape(50)
    // A Float height, so the minimum width equals the height and an empty query gives a round
    // pill.
    val pillHeight = 34 * uiScale
    Row(
        modifier = Modifier
            .height(pillHeight.dp)
            .widthIn(min = pillHeight.dp, max = 160.dp)
            .clip(pillShape)
            .background(cs.surface)
            .border(1.dp, AtlasFormColors.fieldBorder, pillShape)
            .clickable(onClickLabel = "Traži napomenu", role = Role.Button, onClick = onClick)
            .semantics {}
            .padding(horizontal = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(AppIcons.search, null, modifier = Modifier.size(16.dp), tint = cs.onSurfaceVariant)
        if (query.isNotEmpty()) {
            Text(
                text = query,
                color = cs.onSurface,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * True once the typed note differs from the note that opened the dialog, ignoring surrounding
 * whitespace.
 */
fun noteEdited(opened: String, typed: String): Boolean = typed.trim() != opened.trim()

/** True when [chip] is already part of the comma-separated [note] (case-sensitive whole-token match). */
fun isNoteChipActive(note: String, chip: String): Boolean {
    val n = note.trim()
    val c = chip.trim()
    if (c.isEmpty()) return false
    // Whole-fragment match only. Example: with note "a, b, c", chip "b" matches through ", b, ".
    // With note "ab, c" it does not. An empty or blank chip is never active.
    return n == c || n.startsWith(c + NOTE_SEP) || n.endsWith(NOTE_SEP + c) || n.contains(NOTE_SEP + c + NOTE_SEP)
}

/** Append [chip] to the comma-separated [note] (or use it alone if the note is empty). A trailing
 *  comma left in the note is dropped first. */
private fun addNoteChip(note: String, chip: String): String {
    // A trailing comma and its spaces are dropped before joining. Example: "a, " plus "b" gives
    // "a, b", not "a,, b". An empty or blank note yields just the chip.
    val n = note.trim().trimEnd(',').trim()
    val c = chip.trim()
    return if (n.isNotEmpty()) n + NOTE_SEP + c else c
}

/** Remove a single copy of [chip] from the comma-separated [note]. */
private fun removeNoteChip(note: String, chip: String): String {
    var result = note.trim()
    val c = chip.trim()
    when {
        result == c -> result = ""
        // Only the first matching case runs, so one copy is removed. Example: "b, a, b" minus "b"
        // gives "a, b". If nothing matches, the trimmed note comes back unchanged.
        result.startsWith(c + NOTE_SEP) -> result = result.removePrefix(c + NOTE_SEP)
        result.endsWith(NOTE_SEP + c) -> result = result.removeSuffix(NOTE_SEP + c)
        // The middle copy is replaced by a single separator so its neighbours stay joined: "a, b,
        // c" gives "a, c".
        result.contains(NOTE_SEP + c + NOTE_SEP) -> result = result.replaceFirst(NOTE_SEP + c + NOTE_SEP, NOTE_SEP)
    }
    return result
}

/** Tap-to-toggle one chip: add it to the note if absent, remove it if present. */
fun toggleNoteChip(note: String, chip: String): String =
    if (isNoteChipActive(note, chip)) removeNoteChip(note, chip) else addNoteChip(note, chip)
