package me.jalvavia.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The screen's main action: a full-width 48dp [AtlasFilledButton]. The label may come as [text],
 * [label] or [title]; [isLoading], [loading], [busy] and [isSaving] all show the spinner and
 * block taps; [icon] or [leadingIcon] goes before the label.
 */
@Composable
fun PrimaryActionButton(
    text: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    icon: ImageVector? = null,
    label: String? = null,
    title: String? = null,
    loading: Boolean = false,
    busy: Boolean = false,
    isSaving: Boolean = false,
    leadingIcon: ImageVector? = null,
) {
    val working = isLoading || loading || busy || isSaving
    AtlasFilledButton(
        text = text ?: label ?: title.orEmpty(),
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        icon = icon ?: leadingIcon,
        enabled = enabled && !working,
        isLoading = working,
        height = 48.dp,
    )
}

/** The secondary action beside or under a [PrimaryActionButton]: outlined, 48dp, 12dp corners. */
@Composable
fun OutlineActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
        border = BorderStroke(1.dp, AtlasFormColors.fieldBorder),
    ) {
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** The top bar's filter button; a dot marks it while any filter is [active]. */
@Composable
fun FilterButton(
    active: Boolean,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    IconButton(onClick = onClick) {
        Box {
            Icon(
                AppIcons.filter,
                contentDescription = if (active) "Filteri (uključeni)" else "Filteri",
                tint = if (active) scheme.primary else scheme.onSurface,
            )
            if (active) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 3.dp, y = (-3).dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(scheme.primary),
                )
            }
        }
    }
}

/**
 * A small status pill in a [WebTone]: the tone's text colour on a wash of the tone. The label may
 * come as [text] or [label]; [struck] draws it struck through, [monospace] in a fixed-width face.
 */
@Composable
fun TonePill(
    text: String? = null,
    tone: WebTone,
    modifier: Modifier = Modifier,
    struck: Boolean = false,
    monospace: Boolean = false,
    label: String? = null,
) {
    Text(
        text ?: label.orEmpty(),
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(tone.c500.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = tone.text,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = if (monospace) FontFamily.Monospace else null,
        textDecoration = if (struck) TextDecoration.LineThrough else null,
        maxLines = 1,
    )
}

/** A grey tag (e.g. a VAT rate or a category) on a list row. */
@Composable
fun NeutralTag(text: String) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A tag in the [accent] of a type (e.g. the product type) on a list row. */
@Composable
fun TypeTag(text: String, accent: Color) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(accent.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/** A small count pill; [muted] draws it grey instead of in the primary colour. */
@Composable
fun CountBadge(
    text: String,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (muted) scheme.surfaceVariant else scheme.primary.copy(alpha = 0.15f))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        color = if (muted) scheme.onSurfaceVariant else scheme.primary,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/** The section switcher's occupancy pill, read out as "Zauzeto N od M". */
@Composable
internal fun sectionCountBadge(text: String, count: SectionCount) {
    CountBadge(
        text,
        modifier = Modifier.clearAndSetSemantics { contentDescription = sectionCountDescription(count) },
        muted = true,
    )
}

/**
 * The rows of the section switcher's sheet: one selectable row per option, the current one
 * marked with a check. Picking a row selects it and closes the sheet through [open].
 */
internal fun <T> LazyListScope.sectionFieldOptions(
    options: List<OptionItem<T>>,
    selected: T,
    colors: ColorScheme,
    onSelect: (T) -> Unit,
    open: (Boolean) -> Unit,
) {
    items(options) { option ->
        val isSelected = option.value == selected
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (isSelected) colors.primary.copy(alpha = 0.1f) else Color.Transparent)
                .selectable(selected = isSelected, role = Role.RadioButton, onClick = {
                    onSelect(option.value)
                    open(false)
                })
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                option.label,
                modifier = Modifier.weight(1f),
                color = colors.onSurface,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            option.badge?.let { CountBadge(it, muted = option.badgeMuted) }
            if (isSelected) Icon(AppIcons.check, null, Modifier.size(18.dp), tint = colors.primary)
        }
    }
}

/**
 * The kit's segmented selector: the [options] (or [items]) as cells on a tinted track, the
 * [selected] one raised. [onSelect] / [onSelected] gets the picked value.
 *
 * Cells share the width in [columns] per row (one row by default). Without [fillMaxWidth] /
 * [fillWidth] the single row wraps its cells and, when [scrollable], scrolls sideways.
 * [height] / [itemHeight] set the cell height; [compact] tightens the cell padding, [hPadding]
 * sets it. The track is 4dp inside with 4dp between cells, the layout [sectionLayout] measures.
 */
@Composable
fun <T> OptionSelector(
    options: List<OptionItem<T>> = emptyList(),
    selected: T,
    onSelect: ((T) -> Unit)? = null,
    modifier: Modifier = Modifier,
    columns: Int = 0,
    scrollable: Boolean = true,
    items: List<OptionItem<T>>? = null,
    onSelected: ((T) -> Unit)? = null,
    height: Dp? = null,
    itemHeight: Dp? = null,
    backgroundColor: Color? = null,
    uppercase: Boolean = false,
    fontSize: TextUnit = 13.sp,
    hPadding: Dp? = null,
    fillMaxWidth: Boolean? = null,
    fillWidth: Boolean? = null,
    compact: Boolean = false,
) {
    val all = items ?: options
    if (all.isEmpty()) return
    val pick: (T) -> Unit = onSelect ?: onSelected ?: {}
    val cellHeight = height ?: itemHeight ?: 40.dp
    val padding = hPadding ?: if (compact) 6.dp else 10.dp
    val fill = fillMaxWidth ?: fillWidth ?: true
    val perRow = if (columns > 0) columns else all.size
    val track = RoundedCornerShape(12.dp)
    val cell: @Composable (OptionItem<T>, Modifier) -> Unit = { option, cellModifier ->
        OptionCell(option, option.value == selected, pick, cellModifier.height(cellHeight), fontSize, padding, uppercase)
    }
    Column(
        modifier
            .then(if (fill) Modifier.fillMaxWidth() else Modifier)
            .clip(track)
            .background(backgroundColor ?: AtlasFormColors.selectorContainer)
            .padding(4.dp)
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (!fill && perRow >= all.size) {
            Row(
                if (scrollable) Modifier.horizontalScroll(rememberScrollState()) else Modifier,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                all.forEach { cell(it, Modifier) }
            }
        } else {
            all.chunked(perRow).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    row.forEach { cell(it, Modifier.weight(1f)) }
                    // A short last row keeps the cell width of the full rows.
                    repeat(perRow - row.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun <T> OptionCell(
    option: OptionItem<T>,
    isSelected: Boolean,
    onSelect: (T) -> Unit,
    modifier: Modifier,
    fontSize: TextUnit,
    hPadding: Dp,
    uppercase: Boolean,
) {
    val scheme = MaterialTheme.colorScheme
    Row(
        modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (isSelected) AtlasFormColors.selectedFill else Color.Transparent)
            .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(option.value) })
            .padding(horizontal = hPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        option.accent?.let {
            Box(Modifier.size(8.dp).clip(CircleShape).background(it))
            Spacer6()
        }
        option.icon?.let {
            Icon(it, null, Modifier.size(16.dp), tint = option.iconTint ?: scheme.onSurfaceVariant)
            Spacer6()
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                if (uppercase) option.label.uppercase() else option.label,
                color = if (isSelected) scheme.onSurface else scheme.onSurfaceVariant,
                fontSize = fontSize,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            option.sublabel?.let {
                Text(it, color = scheme.onSurfaceVariant, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        option.badge?.let {
            Spacer6()
            CountBadge(it, muted = option.badgeMuted)
        }
    }
}

@Composable
private fun Spacer6() = Box(Modifier.width(6.dp))
