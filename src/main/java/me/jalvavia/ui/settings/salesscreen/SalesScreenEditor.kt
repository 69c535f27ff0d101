package me.jalvavia.ui.settings.salesscreen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category
import me.jalvavia.ui.auth.compose.theme.themedTopAppBarColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasBottomSheet
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.AtlasLinearProgress
import me.jalvavia.ui.common.BottomActionBar
import me.jalvavia.ui.common.DiscardChangesDialog
import me.jalvavia.ui.common.FullScreenDialog
import me.jalvavia.ui.common.OptionItem
import me.jalvavia.ui.common.OptionSelector
import me.jalvavia.ui.common.OutlineActionButton
import me.jalvavia.ui.common.PrimaryActionButton
import me.jalvavia.ui.common.SectionLabel
import me.jalvavia.ui.common.SheetHeader
import me.jalvavia.ui.common.WebTone
import me.jalvavia.ui.common.isTabletScreen
import me.jalvavia.ui.sales.compose.CategoryDropdown
import me.jalvavia.ui.sales.compose.CategoryTileFrame
import me.jalvavia.ui.sales.compose.LocalTileNameFitReport
import me.jalvavia.ui.sales.compose.ProductGridItemContent
import me.jalvavia.ui.sales.compose.SalesLook
import me.jalvavia.ui.sales.compose.SalesMode
import me.jalvavia.ui.sales.compose.SalesSearchField
import me.jalvavia.ui.sales.compose.rememberSalesLook

/** The price colours offered beside "Druga…": ARGB and name. */
val PRICE_COLORS: List<Pair<Int, String>> = listOf(
    0xFFE67E22.toInt() to "Narandžasta",
    0xFFDC2626.toInt() to "Crvena",
    0xFF16A34A.toInt() to "Zelena",
    0xFF1A7FBF.toInt() to "Plava",
    0xFF7B1FA2.toInt() to "Ljubičasta",
    0xFF1C1B1F.toInt() to "Crna",
)

/**
 * Izgled ekrana prodaje: edits a draft of the sales-screen look over a live preview of it, and
 * saves only the fields changed. Leaving with unsaved changes asks first.
 */
@Composable
fun SalesScreenEditor(settingsManager: SettingsManager, onClose: () -> Unit) {
    val live = rememberSalesLook(settingsManager)
    val draft = remember { mutableStateOf(live.toDraft()) }
    val effective = draft.value.effective(live)
    val dirty = draft.value.isDirty(live)
    val catalogState = rememberPreviewCatalog()
    val showSampleCart = remember { SampleCartStateInitializer() }
    val showAddWindow = remember { AddWindowStateInitializer() }
    val showBefore = remember { mutableStateOf(false) }
    val fullScreen = remember { mutableStateOf(false) }
    val savedFlash = remember { mutableStateOf(false) }
    var confirmClose by remember { mutableStateOf(false) }
    // Names whose words still break at the smallest text size, as the preview's tiles report them.
    val nameFits = remember { mutableStateMapOf<String, Boolean>() }
    val configuration = LocalConfiguration.current
    LaunchedEffect(savedFlash.value) { if (savedFlash.value) savedFlashReset(savedFlash) }
    BackHandler(enabled = dirty) { confirmClose = true }
    val shown = if (showBefore.value && dirty) live else effective
    val preview: @Composable (Modifier) -> Unit = { modifier ->
        SalesScreenPreview(shown, catalogState.value, showSampleCart.value, modifier, showAddWindow.value, onTileNameFit = { name, broke -> nameFits[name] = broke })
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        SalesScreenEditorBoxContent(
            live = live,
            requestClose = { if (dirty) confirmClose = true else onClose() },
            save = {
                settingsManager.saveLook(draft.value.changes(live), effective)
                draft.value = effective.toDraft()
                savedFlash.value = true
            },
            effective = effective,
            initialSection = EditorSection.MODE,
            beforeShown = showBefore.value,
            dirty = dirty,
            showSampleCart = showSampleCart,
            warnings = layoutWarnings(effective, configuration.screenWidthDp, nameFits.filterValues { it }.keys, isTabletScreen(), configuration.screenHeightDp),
            conflicts = draft.value.conflicts(live),
            companyKnown = settingsManager.schemaProvider().isNotBlank(),
            showScreenChoice = showsScreenChoice(configuration.smallestScreenWidthDp, live.tabletLayout, effective.tabletLayout),
            change = { transform -> draft.value = draft.value.edit(live, transform) },
            previewPanel = preview,
            thumbnailPanel = preview,
            windowSwitch = if (!effective.tabletLayout && effective.mode == SalesMode.CART_ALWAYS) { compact ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Prozor „Dodaj artikal“", Modifier.weight(1f), fontSize = if (compact) 12.sp else 14.sp)
                    Switch(checked = showAddWindow.value, onCheckedChange = WindowSwitchSetter(showAddWindow))
                }
            } else null,
            showAddWindow = showAddWindow,
            draft = draft,
            savedFlash = savedFlash,
            screenWidthDp = configuration.screenWidthDp,
            screenHeightDp = configuration.screenHeightDp,
            showBefore = showBefore,
            fullScreen = fullScreen,
            catalogState = catalogState,
        )
    }
    if (fullScreen.value) {
        FullScreenDialog(onDismissRequest = ClearFullScreenAction(fullScreen)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Pregled", Modifier.weight(1f).padding(start = 16.dp), fontWeight = FontWeight.SemiBold)
                IconButton(onClick = ClearFullScreenAction(fullScreen)) { Icon(AppIcons.close, contentDescription = "Zatvori") }
            }
            SalesScreenPreview(shown, catalogState.value, showSampleCart.value, Modifier.weight(1f).fillMaxWidth(), showAddWindow.value, interactive = true)
        }
    }
    if (confirmClose) {
        DiscardChangesDialog(subject = "izgledu ekrana prodaje", onKeepEditing = { confirmClose = false }, onDiscard = { confirmClose = false; onClose() })
    }
}

/** The editor's top bar; on a wide screen it also holds discard and save. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EditorTopBar(wide: Boolean, changeCount: Int, savedFlash: Boolean, onClose: () -> Unit, onDiscard: () -> Unit, onSave: () -> Unit) {
    TopAppBar(
        title = { Text("Izgled ekrana prodaje", fontWeight = FontWeight.SemiBold, maxLines = 1) },
        navigationIcon = { IconButton(onClick = onClose) { Icon(AppIcons.back, contentDescription = "Nazad") } },
        actions = {
            if (wide) {
                if (savedFlash) Text("Sačuvano", color = WebTone.GREEN.text, modifier = Modifier.padding(end = 16.dp))
                if (changeCount > 0) {
                    TextButton(onClick = onDiscard) { Text("Odbaci") }
                    PrimaryActionButton(text = "Sačuvaj ($changeCount)", onClick = onSave, modifier = Modifier.padding(end = 8.dp).width(IntrinsicSize.Max))
                }
            }
        },
        colors = themedTopAppBarColors(),
    )
}

/** The narrow layout's bottom bar: how many changes wait, with discard and save. */
@Composable
internal fun SaveBar(changeCount: Int, savedFlash: Boolean, onDiscard: () -> Unit, onSave: () -> Unit) {
    if (changeCount == 0 && !savedFlash) return
    BottomActionBar(
        keyboardOpen = false,
        tablet = false,
        message = if (changeCount > 0) "Nesačuvane izmjene: $changeCount" else "Sačuvano",
        showSave = changeCount > 0,
        primary = { PrimaryActionButton(text = "Sačuvaj", onClick = onSave) },
    ) { OutlineActionButton("Odbaci", onClick = onDiscard) }
}

/** Over the preview: before/after (once there are changes), the sample cart, and full screen. */
@Composable
internal fun PreviewToolbar(
    beforeShown: Boolean,
    onBeforeChange: (Boolean) -> Unit,
    dirty: Boolean,
    sampleCart: Boolean,
    onSampleCartChange: (Boolean) -> Unit,
    onFullScreen: () -> Unit,
    deviceLabel: String? = null,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (dirty) {
                OptionSelector(options = listOf(OptionItem(true, "Prije"), OptionItem(false, "Poslije")), selected = beforeShown,
                    onSelect = onBeforeChange, fillMaxWidth = false, itemHeight = 32.dp)
            }
            Text("Primjer korpe", Modifier.weight(1f), fontSize = 13.sp, maxLines = 1)
            Switch(checked = sampleCart, onCheckedChange = onSampleCartChange)
            IconButton(onClick = onFullScreen) { Icon(AppIcons.expand, contentDescription = "Preko cijelog ekrana") }
        }
        if (deviceLabel != null) Text(deviceLabel, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** What the draft makes cramped, in an amber box. */
@Composable
internal fun WarningsBox(warnings: List<String>) {
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(WebTone.AMBER.c500.copy(alpha = 0.12f)).border(1.dp, WebTone.AMBER.c500.copy(alpha = 0.5f), shape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AppIcons.warning, contentDescription = null, tint = WebTone.AMBER.text, modifier = Modifier.size(18.dp))
            Text(warningsChipLabel(warnings.size), Modifier.padding(start = 6.dp), color = WebTone.AMBER.text, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        }
        warnings.forEach { Text("• $it", fontSize = 13.sp, lineHeight = 18.sp) }
    }
}

/** Fields someone else changed while this draft was open: drop mine, or keep mine over theirs. */
@Composable
private fun ConflictsBox(conflicts: List<String>, onUndo: () -> Unit, onRedo: () -> Unit) {
    if (conflicts.isEmpty()) return
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(WebTone.AMBER.c500.copy(alpha = 0.12f)).padding(12.dp)) {
        Text("U međuvremenu promijenjeno i drugdje: ${conflicts.joinToString(", ")}", fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
            TextButton(onClick = onUndo) { Text("Odbaci moje") }
            TextButton(onClick = onRedo) { Text("Zadrži moje") }
        }
    }
}

/**
 * The wide layout's column of all four sections, each marked while it holds changes; the row
 * above it jumps to a section.
 */
@Composable
internal fun WideSections(
    draft: SalesLook,
    dirtySections: Set<EditorSection>,
    conflicts: List<String>,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    catalog: PreviewCatalogState,
    companyLogoConfigured: Boolean,
    showScreenAssignmentChoice: Boolean,
    change: ((SalesLook) -> SalesLook) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val sectionTops = remember { mutableStateMapOf<EditorSection, Int>() }
    Column(modifier) {
        FlowRow(Modifier.padding(horizontal = 8.dp)) {
            EditorSection.entries.forEach { s -> TextButton(onClick = ScrollToSectionAction(scope, scroll, sectionTops, s)) { Text(s.label) } }
        }
        Column(Modifier.verticalScroll(scroll).padding(16.dp)) {
            ConflictsBox(conflicts, onUndo, onRedo)
            EditorSection.entries.forEach { section ->
                Box(Modifier.onGloballyPositioned { sectionTops[section] = it.positionInParent().y.toInt() }) {
                    SectionLabel(section.label + if (section in dirtySections) " •" else "")
                }
                EditorSectionContent(section, draft, catalog, companyLogoConfigured, showScreenAssignmentChoice, change)
            }
        }
    }
}

/**
 * The narrow layout: the preview (or, folded, its thumbnail) over the section tabs and the open
 * section. Opening the layout section shows the add window of the cart mode in the preview.
 */
@Composable
internal fun NarrowEditor(
    maxHeight: Dp,
    draft: SalesLook,
    persistedDraft: SalesLookDraft,
    live: SalesLook,
    initialSection: EditorSection,
    beforeShown: Boolean,
    onBeforeChange: (Boolean) -> Unit,
    dirty: Boolean,
    sampleCart: Boolean,
    onSampleCartChange: (Boolean) -> Unit,
    onFullScreen: () -> Unit,
    warnings: List<String>,
    conflicts: List<String>,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    catalog: PreviewCatalogState,
    companyLogoConfigured: Boolean,
    showScreenAssignmentChoice: Boolean,
    change: ((SalesLook) -> SalesLook) -> Unit,
    previewPanel: @Composable (Modifier) -> Unit,
    thumbnailPanel: @Composable (Modifier) -> Unit,
    windowSwitch: (@Composable (Boolean) -> Unit)?,
    onRequestAddWindow: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    var section by remember { mutableStateOf(initialSection) }
    var folded by remember { mutableStateOf(false) }
    val dirtySections = persistedDraft.dirtySections(live)
    Column(modifier.padding(horizontal = 12.dp)) {
        if (folded) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                thumbnailPanel(Modifier.size(72.dp, 120.dp))
                TextButton(onClick = { folded = false }) { Text("Prikaži pregled") }
            }
        } else {
            previewPanel(Modifier.fillMaxWidth().height(maxHeight * 0.4f))
            PreviewToolbar(beforeShown, onBeforeChange, dirty, sampleCart, onSampleCartChange, onFullScreen)
            windowSwitch?.invoke(true)
            TextButton(onClick = { folded = true }) { Text("Sakrij pregled") }
        }
        OptionSelector(
            options = EditorSection.entries.map { OptionItem(it, it.label + if (it in dirtySections) " •" else "") },
            selected = section,
            onSelect = { s: EditorSection -> section = s; onRequestAddWindow(s == EditorSection.LAYOUT) },
            itemHeight = 36.dp,
        )
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
            ConflictsBox(conflicts, onUndo, onRedo)
            if (warnings.isNotEmpty()) WarningsBox(warnings)
            EditorSectionContent(section, draft, catalog, companyLogoConfigured, showScreenAssignmentChoice, change)
        }
    }
}

/** One setting of a section: its name over its control. */
@Composable
private fun Field(label: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        content()
    }
}

@Composable
private fun FieldSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun FieldSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) = Field("$label: ${"%.1f".format(value).replace('.', ',')}×") {
    Slider(value = value, onValueChange = { onChange((it * 10).toInt() / 10f) }, valueRange = range)
}

/** The controls of one section, for the look being edited. */
@Composable
private fun EditorSectionContent(
    section: EditorSection,
    look: SalesLook,
    catalog: PreviewCatalogState,
    companyLogoConfigured: Boolean,
    showScreenAssignmentChoice: Boolean,
    change: ((SalesLook) -> SalesLook) -> Unit,
) {
    when (section) {
        EditorSection.MODE -> {
            if (showScreenAssignmentChoice) Field("Ekran") {
                OptionSelector(options = listOf(OptionItem(false, "Telefon"), OptionItem(true, "Tablet")), selected = look.tabletLayout, onSelect = TabletToggle(change))
            }
            Field("Način prodaje") {
                look.availableModes.forEach { mode -> ChoiceCard(mode.label, mode.hint, look.mode == mode, ModeSelect(change, mode)) }
            }
        }
        EditorSection.LAYOUT -> {
            when {
                look.tabletLayout -> {
                    Field("Korpa : artikli") { LayoutPanelRatioSelector(look, change)() }
                    Field("Broj kolona") { TabletGridColumnsContent(look, change) }
                }
                look.mode == SalesMode.CART_ALWAYS -> {
                    Field("Prikaz artikala u prozoru") { PortraitViewModeOptions(look, change)() }
                    Field("Odabir artikala") { PortraitCartModeContent(look, change) }
                    FieldSlider("Veličina dugmadi korpe", look.uiScale, 0.8f..2f) { v -> change { it.copy(uiScale = v) } }
                }
                else -> {
                    Field("Prikaz artikala") { ProductsViewModeContent(look, change) }
                    if (look.productsViewMode == SettingsManager.ProductsViewMode.GRID) Field("Broj kolona") { GridColumnsContent(look, change) }
                }
            }
            if (look.groupsMode) {
                Field("Redovi grupa") { NumberSelector(0..2, look.groupRows, GroupRowsChangedHandler(change)) }
                FieldSlider("Veličina grupa", look.groupScale, 0.8f..2f) { v -> change { it.copy(groupScale = v) } }
                FieldSwitch("Velike pločice kategorija", look.largeCategoryTiles) { change(LargeTilesLook(it)) }
                if (look.drawsLargeCategoryTiles) Field("Okvir pločice") {
                    OptionSelector(options = CategoryTileFrame.entries.map { OptionItem(it, it.label) }, selected = look.categoryTileFrame, onSelect = CategoryTileFrameChangedHandler(change))
                }
            }
            FieldSwitch("Samo glavne kategorije", look.showOnlyMainCategories) { v -> change { it.copy(showOnlyMainCategories = v) } }
        }
        EditorSection.TILES -> {
            val pickPrice = remember { mutableStateOf(false) }
            Field("Boja pločica") { TileSchemeSwatches(look, change)() }
            FieldSwitch("Velika slova za nazive", look.uppercaseNames) { v -> change { it.copy(uppercaseNames = v) } }
            Field("Boja cijene artikla") {
                val tilesColoured = look.tileScheme != SettingsManager.TabletGridColorScheme.DEFAULT || look.globalProductColor != SettingsManager.ProductItemColor.DEFAULT
                TilesSectionColumnContent(look, tilesColoured, change, pickPrice)
            }
            Field("Debljina okvira") { TilesSectionBorderStrength(look, change) }
            FieldSlider("Tamnoća okvira", look.borderOpacity, 0.2f..1f) { v -> change { it.copy(borderOpacity = v) } }
            if (look.tabletLayout) {
                FieldSlider("Veličina dugmadi u gridu", look.tileButtonScale, 0.8f..2f) { v -> change { it.copy(tileButtonScale = v) } }
                FieldSlider("Veličina teksta u gridu", look.tileTextScale, 0.8f..2.5f) { v -> change { it.copy(tileTextScale = v) } }
            }
            if (pickPrice.value) {
                // Any colour of the article and tile palettes, as the other price colour.
                val colors = (SettingsManager.ProductItemColor.entries.drop(1).map { it.backgroundColor } +
                    SettingsManager.TabletGridColorScheme.entries.map { it.textColor }).map { it.toInt() }.distinct()
                AtlasBottomSheet(onDismiss = { pickPrice.value = false }) {
                    SheetHeader("Druga boja cijene", Modifier.padding(horizontal = 16.dp))
                    SwatchFlow(colors.map { Swatch(SettingsManager.argbToHex(it), Color(it), it == look.priceTextColor) },
                        onSelect = { i -> change(PriceColorLookChange(colors[i])); pickPrice.value = false }, modifier = Modifier.padding(16.dp))
                }
            }
        }
        EditorSection.COLORS -> {
            val colors = SettingsManager.ProductItemColor.entries
            fun swatches(current: SettingsManager.ProductItemColor) =
                colors.map { Swatch(it.displayName, Color(it.backgroundColor), it == current, none = it == SettingsManager.ProductItemColor.DEFAULT) }
            Field("Boja svih artikala") { SwatchFlow(swatches(look.globalProductColor), onSelect = { ColorPickedHandler(change)(colors[it]) }) }
            val categories = (catalog as? PreviewCatalogState.Ready)?.catalog?.categories.orEmpty()
            Field("Boje po kategorijama") {
                if (!companyLogoConfigured) Text("Boje po kategorijama se čuvaju za firmu prijavljenog korisnika.", fontSize = 12.sp)
                categories.forEach { category ->
                    Text(category.name, fontSize = 14.sp)
                    SwatchFlow(swatches(look.categoryColors[category.id] ?: SettingsManager.ProductItemColor.DEFAULT),
                        onSelect = { CategoryColorPickedHandler(change, category)(colors[it]) })
                }
            }
        }
    }
}

/** A selectable card with a title and a line under it. */
@Composable
fun ChoiceCard(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier.fillMaxWidth().padding(vertical = 3.dp).clip(shape)
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface)
            .border(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else AtlasFormColors.divider, shape)
            .clickable(onClick = onClick).padding(12.dp),
    ) {
        Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** One of the whole numbers of [range]. */
@Composable
fun NumberSelector(range: IntRange, selected: Int, onSelected: (Int) -> Unit) {
    OptionSelector(options = range.map { OptionItem(it, "$it") }, selected = selected, onSelect = onSelected, itemHeight = 36.dp)
}

/** One colour chip: a check while selected, a cross for "no colour", dimmed while not [enabled]. */
@Composable
fun SwatchBox(swatch: Swatch, enabled: Boolean = true, size: Dp = 36.dp, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    val mark = if (swatch.color.alpha < 0.5f || swatch.color.luminance() > 0.5f) Color.Black else Color.White
    Box(
        Modifier.size(size).alpha(if (enabled) 1f else 0.4f).clip(shape).background(swatch.color)
            .border(if (swatch.selected) 3.dp else 1.dp, if (swatch.selected) MaterialTheme.colorScheme.primary else AtlasFormColors.divider, shape)
            .clickable(enabled = enabled, onClick = onClick).semantics { contentDescription = swatch.name },
        contentAlignment = Alignment.Center,
    ) {
        when {
            swatch.selected -> Icon(AppIcons.check, contentDescription = null, tint = mark, modifier = Modifier.size(size * 0.5f))
            swatch.none -> Icon(AppIcons.blocked, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(size * 0.5f))
        }
    }
}

/** Colour chips that wrap onto new lines; [onSelect] gets the chip's position in [items]. */
@Composable
fun SwatchFlow(items: List<Swatch>, onSelect: (Int) -> Unit, modifier: Modifier = Modifier, size: Dp = 36.dp) {
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SwatchFlowRow(items, size.value, onSelect)(this)
    }
}

/** Gives [content] the whole width of its column. */
@Composable
fun SwatchFillWidth(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth()) { content() }
}

/** The price colour chips, sized so that a whole number of them fills each line. */
@Composable
fun TileColorSwatch(scheme: Boolean, look: SalesLook, onChange: ((SalesLook) -> SalesLook) -> Unit, pickPrice: MutableState<Boolean>) {
    BoxWithConstraints {
        val perRow = ((maxWidth + 8.dp) / 52.dp).toInt().coerceAtLeast(1)
        val fill = SwatchFill(perRow, ((maxWidth - 8.dp * (perRow - 1)) / perRow).value.toInt().coerceAtMost(44))
        FlowRowContent(scheme, look, onChange, pickPrice)(fill.size.dp)
    }
}

/** The colour a tile scheme's chip shows: its tile background. */
fun tileSchemeSwatchColor(scheme: SettingsManager.TabletGridColorScheme): Color = Color(scheme.backgroundColor)

/** The preview's sales screen, with the load state of the catalog over it. */
@Composable
internal fun SalesScreenPreviewContent(
    look: SalesLook,
    catalog: PreviewCatalog?,
    showSampleCart: Boolean,
    showAddWindow: Boolean,
    catalogState: PreviewCatalogState,
    onTileNameFit: ((String, Boolean) -> Unit)?,
) {
    Box(Modifier.fillMaxSize()) {
        CompositionLocalProvider(LocalTileNameFitReport provides onTileNameFit) {
            PreviewScreen(look, catalog, showSampleCart, showAddWindow)
        }
        when (catalogState) {
            PreviewCatalogState.Loading -> AtlasLinearProgress(Modifier.fillMaxWidth())
            is PreviewCatalogState.Failed -> Text("Artikli nisu učitani: ${catalogState.message}", Modifier.align(Alignment.BottomCenter)
                .background(MaterialTheme.colorScheme.surface).padding(12.dp), color = WebTone.RED.text)
            is PreviewCatalogState.Ready -> Unit
        }
    }
}

/** The cart mode's "Dodaj artikal" window, drawn inside the preview instead of as a dialog. */
@Composable
internal fun PreviewAddWindow(
    products: List<Product>,
    cart: List<CartItem>,
    categories: List<Category>,
    onCategorySelect: (Category?) -> Unit,
    onSearchQueryChange: (String) -> Unit,
    look: SalesLook,
    selectedCategory: Category?,
    query: String,
) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        SalesSearchField(query, onSearchQueryChange)
        CategoryDropdown(categories, selectedCategory, onCategorySelect)
        val grid = ProductGridItemContent(products, cart, look.tileColors, look.borderStrength, look.borderOpacity, look.tileScheme,
            look.uppercaseNames, look.priceTextColor, compactTiles = true, {}, emptyMap())
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (look.portraitProductsViewMode == SettingsManager.PortraitCartProductsViewMode.GRID) 3 else 1),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { items(products.size) { index -> grid(this, index) } }
    }
}
