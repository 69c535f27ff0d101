/*
 * Lays out the sales screen look editor and picks its arrangement from the box width. Every layout
 * starts with a top bar over a hairline. From 600dp wide, a row puts the preview column beside the
 * section editors. Narrower, a single narrow editor fills the space above a save bar. State lives
 * in caller-owned holders: discard, undo and redo replace the whole `draft`, and the before,
 * sample cart, full screen and add window toggles are written straight through. Change counts and
 * dirty sections come from comparing `draft.value` with `live` on each recomposition.
 */
package me.jalvavia.ui.settings.salesscreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.jalvavia.ui.common.TopBarHairline
import me.jalvavia.ui.sales.compose.SalesLook

/**
 * The section editors are given `effective`, while change counts, dirty sections, undo and redo
 * read and write `draft` against `live`; the narrow layout also gets `draft.value` as
 * `persistedDraft`.
 */
@Composable
internal fun BoxWithConstraintsScope.SalesScreenEditorBoxContent(
    live: SalesLook,
    requestClose: () -> Unit,
    save: () -> Unit,
    effective: SalesLook,
    initialSection: EditorSection,
    beforeShown: Boolean,
    dirty: Boolean,
    showSampleCart: MutableState<Boolean>,
    warnings: List<String>,
    conflicts: List<LookField>,
    companyKnown: Boolean,
    showScreenChoice: Boolean,
    change: ((SalesLook) -> SalesLook) -> Unit,
    previewPanel: @Composable (Modifier) -> Unit,
    thumbnailPanel: @Composable (Modifier) -> Unit,
    windowSwitch: (@Composable (Boolean) -> Unit)?,
    showAddWindow: MutableState<Boolean>,
    draft: MutableState<SalesLookDraft>,
    savedFlash: MutableState<Boolean>,
    screenWidthDp: Int,
    screenHeightDp: Int,
    showBefore: MutableState<Boolean>,
    fullScreen: MutableState<Boolean>,
    catalogState: State<PreviewCatalogState>,
) {
    // Side-by-side layout once the available width reaches 600dp
    val wide = maxWidth >= 600.dp
    // Reads the box's height limit before entering the Column, so NarrowEditor gets the full box
    // height, not just the part below the top bar.
    val maxHeight = maxHeight
    Column(Modifier.fillMaxSize()) {
        // Discard rebuilds the draft from `live`, throwing away every pending edit in one
        // assignment.
        EditorTopBar(
            wide = wide,
            changeCount = draft.value.changeCount(live),
            savedFlash = savedFlash.value,
            onClose = requestClose,
            onDiscard = { draft.value = live.toDraft() },
            onSave = save,
        )
        TopBarHairline()
        if (wide) {
            // The row takes weight 1f, so it fills all height left under the top bar and hairline.
            Row(Modifier.weight(1f)) {
                // The weights 0.62 and 0.38 share the width that remains after the divider; at
                // 800dp that is roughly 496dp for the preview and 304dp for the sections.
                Column(
                    modifier = Modifier.weight(0.62f).fillMaxHeight()
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The device label uses the passed screen size rather than the box
                    // constraints, so it names the whole device screen even when this box is
                    // smaller.
                    PreviewToolbar(
                        beforeShown = beforeShown,
                        onBeforeChange = { showBefore.value = it },
                        dirty = dirty,
                        sampleCart = showSampleCart.value,
                        onSampleCartChange = { showSampleCart.value = it },
                        onFullScreen = { fullScreen.value = true },
                        deviceLabel = "${screenWidthDp} × ${screenHeightDp} dp · ekran ovog ure\u0111aja",
                    )
                    // Only the wide layout calls the window switch here, with false; the narrow
                    // layout passes the lambda on unchanged.
                    windowSwitch?.invoke(false)
                    // Weight 1f lets the preview take whatever column height the toolbar, window
                    // switch and warnings leave free.
                    previewPanel(Modifier.weight(1f).fillMaxWidth())
                    if (warnings.isNotEmpty()) {
                        WarningsBox(warnings)
                    }
                }
                VerticalDivider()
                val dirtySections = draft.value.dirtySections(live)
                // Conflicting fields are reduced to distinct labels, so two fields that share a
                // label are listed once.
                val localConflicts = conflicts.map { it.label }.distinct()
                // Undo resets the draft from `live`, like discard, and redo sets it to
                // `keepMine(live)`. Both assign a new value, so readers of `draft` recompose.
                WideSections(
                    draft = effective,
                    dirtySections = dirtySections,
                    conflicts = localConflicts,
                    onUndo = { draft.value = live.toDraft() },
                    onRedo = { draft.value = draft.value.keepMine(live) },
                    catalog = catalogState.value,
                    companyLogoConfigured = companyKnown,
                    showScreenAssignmentChoice = showScreenChoice,
                    change = change,
                    modifier = Modifier.weight(0.38f).fillMaxHeight(),
                )
            }
        } else {
            // Reads the draft once, so `persistedDraft` and the lambdas below see the same value
            // during this composition.
            val currentDraft = draft.value
            val localConflicts = conflicts.map { it.label }.distinct()
            NarrowEditor(
                maxHeight = maxHeight,
                draft = effective,
                persistedDraft = currentDraft,
                live = live,
                initialSection = initialSection,
                beforeShown = beforeShown,
                onBeforeChange = { showBefore.value = it },
                dirty = dirty,
                sampleCart = showSampleCart.value,
                onSampleCartChange = { showSampleCart.value = it },
                onFullScreen = { fullScreen.value = true },
                warnings = warnings,
                conflicts = localConflicts,
                onUndo = { draft.value = live.toDraft() },
                onRedo = { draft.value = draft.value.keepMine(live) },
                catalog = catalogState.value,
                companyLogoConfigured = companyKnown,
                showScreenAssignmentChoice = showScreenChoice,
                change = change,
                previewPanel = previewPanel,
                thumbnailPanel = thumbnailPanel,
                windowSwitch = windowSwitch,
                onRequestAddWindow = { showAddWindow.value = it },
                modifier = Modifier.weight(1f),
            )
            // The save bar repeats the top bar's discard and save actions and recomputes the
            // change count from the same draft and `live`.
            SaveBar(
                changeCount = draft.value.changeCount(live),
                savedFlash = savedFlash.value,
                onDiscard = { draft.value = live.toDraft() },
                onSave = save,
            )
        }
    }
}
