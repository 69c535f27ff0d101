package me.jalvavia.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.auth.compose.theme.themedTopAppBarColors
import me.jalvavia.ui.common.AppIcons
import me.jalvavia.ui.common.AtlasFormColors
import me.jalvavia.ui.common.TopBarHairline
import me.jalvavia.ui.settings.salesscreen.Swatch
import me.jalvavia.ui.settings.salesscreen.SwatchBox
import me.jalvavia.ui.settings.salesscreen.SwatchFlow

/** One Podešavanja page: the top bar with back and [title], the page body, and an optional bottom bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsPageScaffold(
    title: String,
    onBack: () -> Unit,
    scrollable: Boolean = true,
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Scaffold(
        topBar = {
            Column {
                TopAppBar(title = { SettingsPageTitle(title)() }, navigationIcon = { SettingsPageNavIcon(onBack)() }, colors = themedTopAppBarColors())
                TopBarHairline()
            }
        },
        bottomBar = bottomBar,
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding)
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            content = content,
        )
    }
}

/** A card holding a group of settings rows, separated by [GroupDivider]s. */
@Composable
fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(MaterialTheme.colorScheme.surface).border(1.dp, AtlasFormColors.divider, shape),
        content = content,
    )
}

/** The hairline between two rows of a group; it starts after the rows' icon unless [startIndent] says otherwise. */
@Composable
fun GroupDivider(startIndent: Dp = 52.dp) {
    HorizontalDivider(Modifier.padding(start = startIndent), color = AtlasFormColors.divider)
}

/** Icon, title and optional second line: the start of every settings row. */
@Composable
internal fun RowStart(icon: ImageVector, title: String, subtitle: String?, modifier: Modifier, enabled: Boolean = true, below: (@Composable () -> Unit)? = null) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        val tint = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Column(Modifier.padding(start = 14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = if (enabled) Color.Unspecified else MaterialTheme.colorScheme.onSurfaceVariant)
            if (subtitle != null) Text(subtitle, fontSize = 12.sp, lineHeight = 16.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            below?.invoke()
        }
    }
}

/** A row that opens a page or a sheet: the current [value] (if any) and a chevron at its end. */
@Composable
fun SettingsNavRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    value: String? = null,
    description: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowStart(icon, title, subtitle, Modifier.weight(1f), below = description)
        if (value != null) Text(value, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        Icon(AppIcons.chevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
    }
}

/** A row with a switch; tapping anywhere on the row flips it. */
@Composable
fun SettingsSwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowStart(icon, title, subtitle, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A row with a − value + stepper; [marked] rings the value for a moment after it was just changed. */
@Composable
fun SettingsStepperRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    value: String,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
    canDecrement: Boolean = true,
    canIncrement: Boolean = true,
    stepperValueWidth: Dp = 56.dp,
    marked: Boolean = false,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowStart(icon, title, subtitle, Modifier.weight(1f))
        Stepper(value, onDecrement, onIncrement, canDecrement, canIncrement, stepperValueWidth, marked)
    }
}

@Composable
private fun Stepper(value: String, onDecrement: () -> Unit, onIncrement: () -> Unit, canDecrement: Boolean, canIncrement: Boolean, width: Dp, marked: Boolean) {
    val primary = MaterialTheme.colorScheme.primary
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onDecrement, enabled = canDecrement) { Icon(AppIcons.remove, contentDescription = "Manje") }
        Text(
            value,
            Modifier.width(width).clip(RoundedCornerShape(6.dp))
                .background(if (marked) primary.copy(alpha = JustChangedMark.WASH_ALPHA) else Color.Transparent)
                .border(if (marked) BorderStroke(JustChangedMark.RING, primary) else BorderStroke(0.dp, Color.Transparent), RoundedCornerShape(6.dp)),
            textAlign = TextAlign.Center, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1,
        )
        IconButton(onClick = onIncrement, enabled = canIncrement) { Icon(AppIcons.add, contentDescription = "Više") }
    }
}

/** The stepper value width that fits the widest of [labels], so the buttons don't move as the value changes. */
@Composable
fun rememberStepperWidth(labels: List<String>): Dp {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    return remember(labels, density) {
        val widest = labels.maxOfOrNull { measurer.measure(it, TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)).size.width } ?: 0
        with(density) { widest.toDp() } + 12.dp
    }
}

/** One printer-test row: greyed out and inert while not [enabled]. */
@Composable
fun TestRow(icon: ImageVector, title: String, subtitle: String, enabled: Boolean, onClick: () -> Unit) {
    RowStart(
        icon, title, subtitle,
        Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        enabled,
    )
}

/** A choice in a list: the label, and a check while [selected]; [tooltip] is read out as the click's label. */
@Composable
fun ChoiceRow(label: String, selected: Boolean, tooltip: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(10.dp))
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClickLabel = tooltip, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        if (selected) Icon(AppIcons.check, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
    }
}

/** A preset of the theme: its dark background with its primary colour on it, and its name under it. */
@Composable
fun ThemePresetCard(preset: SettingsManager.ThemePreset, selected: Boolean, onSelect: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(10.dp)
    Column(modifier.clickable(onClick = onSelect), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.fillMaxWidth().height(40.dp).clip(shape).background(Color(preset.darkBackground))
                .border(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else AtlasFormColors.divider, shape),
            contentAlignment = Alignment.Center,
        ) { Box(Modifier.size(16.dp).clip(RoundedCornerShape(8.dp)).background(Color(preset.primaryBg))) }
        Text(preset.label, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.padding(top = 4.dp))
    }
}

/** The language row; with more than one language offered, tapping it opens the choice. */
@Composable
fun LanguageSetting(
    offeredLanguages: List<SettingsManager.Language>,
    currentLanguage: SettingsManager.Language,
    onLanguageChange: (SettingsManager.Language) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    SettingsNavRow(icon = AppIcons.web, title = "Jezik", value = currentLanguage.displayName, onClick = { open = offeredLanguages.size > 1 })
    if (open) ChoiceSheet("Jezik", offeredLanguages.map { it to it.displayName }, currentLanguage, onLanguageChange, { open = false })
}

/**
 * One colour setting: the name and the colour in use; tapping opens the [palette], whose last
 * choice ("Podrazumijevano") clears the setting back to [default].
 */
@Composable
fun ColorSettingRow(title: String, color: Int?, default: Int, palette: List<Int>, onChange: (Int?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().clickable { open = !open }.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontSize = 15.sp)
            if (color == null) Text("Podrazumijevano", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(end = 8.dp))
            SwatchBox(Swatch(title, Color(color ?: default), selected = false), size = 28.dp, onClick = { open = !open })
        }
        if (open) {
            val swatches = palette.map { Swatch(SettingsManager.argbToHex(it), Color(it), it == color) } + Swatch("Podrazumijevano", Color(default), color == null, none = true)
            SwatchFlow(swatches, onSelect = { i -> onChange(palette.getOrNull(i)); open = false }, modifier = Modifier.padding(top = 10.dp))
        }
    }
}

/** The seven colours of the dark theme, over a sample of the primary button in [buttonColors]. */
@Composable
fun DarkModeColorsSetting(
    darkColors: SettingsManager.DarkModeColors,
    buttonColors: SettingsManager.ButtonColors,
    onUpdateBackground: (Int?) -> Unit,
    onUpdateCard: (Int?) -> Unit,
    onUpdatePrimary: (Int?) -> Unit,
    onUpdatePrimaryForeground: (Int?) -> Unit,
    onUpdateMuted: (Int?) -> Unit,
    onUpdateMutedForeground: (Int?) -> Unit,
    onUpdateBorder: (Int?) -> Unit,
) {
    val presets = SettingsManager.ThemePreset.entries
    val atlas = SettingsManager.ThemePreset.ATLAS
    Box(Modifier.fillMaxWidth().background(Color(darkColors.background ?: atlas.darkBackground)).padding(16.dp)) {
        Text(
            "Dugme", Modifier.clip(RoundedCornerShape(8.dp)).background(Color(buttonColors.primaryBackground ?: atlas.primaryBg))
                .widthIn(min = 96.dp).padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color(buttonColors.primaryText ?: atlas.primaryText), textAlign = TextAlign.Center,
        )
    }
    val rows = listOf(
        Triple("Pozadina", darkColors.background, onUpdateBackground) to presets.map { it.darkBackground to atlas.darkBackground },
        Triple("Kartice", darkColors.card, onUpdateCard) to presets.map { it.darkCard to atlas.darkCard },
        Triple("Glavna boja", darkColors.primary, onUpdatePrimary) to presets.map { it.darkPrimary to atlas.darkPrimary },
        Triple("Tekst na glavnoj boji", darkColors.primaryForeground, onUpdatePrimaryForeground) to presets.map { it.darkPrimaryForeground to atlas.darkPrimaryForeground },
        Triple("Prigušena pozadina", darkColors.muted, onUpdateMuted) to presets.map { it.darkMuted to atlas.darkMuted },
        Triple("Prigušeni tekst", darkColors.mutedForeground, onUpdateMutedForeground) to presets.map { it.darkMutedForeground to atlas.darkMutedForeground },
        Triple("Granice", darkColors.border, onUpdateBorder) to presets.map { it.darkBorder to atlas.darkBorder },
    )
    rows.forEach { (row, palette) ->
        GroupDivider(16.dp)
        ColorSettingRow(row.first, row.second, palette.first().second, palette.map { it.first }.distinct(), row.third)
    }
}

/** Text sizes (pt) and weights (100s) a look line can take; the same bounds SettingsManager clamps to. */
val LOOK_SIZES: List<Int> = (8..20).toList()
val LOOK_WEIGHTS: List<Int> = (1..9).toList()

/**
 * One line of a print look: its name and description, a size and a weight stepper, and for a
 * [LookLine.nullable] line a reset to automatic. [sizeChanged]/[weightChanged] mark the value
 * just edited.
 */
@Composable
internal fun LookLineRow(
    line: LookLine,
    sizes: List<Int>,
    weights: List<Int>,
    sizeChanged: Boolean = false,
    weightChanged: Boolean = false,
    weightLabel: (Int) -> String,
) {
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(line.label, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                val auto = if (line.sizeAuto && line.weightAuto) " · automatski" else ""
                Text(line.description + auto, fontSize = 12.sp, lineHeight = 16.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (line.nullable && !(line.sizeAuto && line.weightAuto)) {
                IconButton(onClick = { line.onSize(null); line.onWeight(null) }) { Icon(AppIcons.reset, contentDescription = "Automatski") }
            }
        }
        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
            val si = sizes.indexOf(line.size)
            val wi = weights.indexOf(line.weight)
            Stepper("${line.size}pt", { line.onSize(sizes[si - 1]) }, { line.onSize(sizes[si + 1]) },
                si > 0, si in 0 until sizes.lastIndex, rememberStepperWidth(sizes.map { "${it}pt" }), sizeChanged)
            Stepper(weightLabel(line.weight), { line.onWeight(weights[wi - 1]) }, { line.onWeight(weights[wi + 1]) },
                wi > 0, wi in 0 until weights.lastIndex, rememberStepperWidth(weights.map(weightLabel)), weightChanged)
        }
    }
}
