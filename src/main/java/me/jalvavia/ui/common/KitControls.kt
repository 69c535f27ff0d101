package me.jalvavia.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import me.jalvavia.ui.auth.compose.theme.themedPrimaryButtonColors

/** Content padding used by [DialogButtonPair] — shared by the kit and its fit measurement. */
val DialogButtonPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)

/** Vertical gap between stacked dialog buttons (and between them in the side-by-side row). */
private val DialogButtonGap: Dp = 10.dp

/**
 * The standard two-button dialog footer: two equal-width 48dp buttons, outlined (dismiss) on
 * the left and the filled primary (confirm) on the right.
 *
 * Labels are measured against the available width: the pair is rendered **side-by-side** when
 * every label fits its half of the row, and **stacked full-width** (confirm above dismiss)
 * otherwise.
 */
@Composable
fun DialogButtonPair(
    dismiss: DialogAction?,
    confirm: DialogAction?,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    confirmColors: ButtonColors = themedPrimaryButtonColors(),
    dismissColor: Color? = null,
    contentPadding: PaddingValues = DialogButtonPadding,
) {
    val colorScheme = MaterialTheme.colorScheme
    val labelStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val outlined = @Composable { m: Modifier ->
        dismiss?.let { action ->
            OutlinedButton(
                onClick = action.onClick,
                modifier = m.height(48.dp),
                enabled = action.enabled && !busy,
                shape = RoundedCornerShape(12.dp),
                colors =
                    ButtonDefaults.outlinedButtonColors(
                        contentColor = dismissColor ?: colorScheme.onSurface,
                    ),
                border = BorderStroke(1.dp, dismissColor ?: colorScheme.outline),
                contentPadding = contentPadding,
            ) {
                Text(
                    text = action.label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = labelStyle,
                )
            }
        }
    }

    val filled = @Composable { m: Modifier ->
        confirm?.let { action ->
            Button(
                onClick = action.onClick,
                modifier = m.height(48.dp),
                enabled = action.enabled && !busy,
                shape = RoundedCornerShape(12.dp),
                colors = confirmColors,
                contentPadding = contentPadding,
            ) {
                // While busy, a spinner takes the place of the confirm label. Both buttons are
                // disabled, so neither can be tapped again mid-operation.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = confirmColors.contentColor,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = action.label,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = labelStyle,
                    )
                }
            }
        }
    }

    BoxWithConstraints(modifier) {
        // Stack only when a measured label cannot fit its half of the row.
        if (dismiss != null && confirm != null && constraints.hasBoundedWidth) {
            // The fit test must use the same padding the buttons render with. The default
            // DialogButtonPadding gives 12 + 12 = 24dp, resolved for the current layout direction.
            val sides = contentPadding.calculateLeftPadding(layoutDirection) + contentPadding.calculateRightPadding(layoutDirection)
            // Each label is measured on one line, with the style the buttons draw, to get its
            // natural width. The result is in pixels and is converted to dp to match maxWidth.
            val labelWidths =
                listOf(dismiss.label, confirm.label).map { with(density) { measurer.measure(it, labelStyle, maxLines = 1).size.width.toDp() } }
            // Side-by-side needs each label to fit (rowWidth − gap) / 2 − sides. For example, a
            // 300dp row with a 10dp gap and 24dp of padding leaves 121dp per label, so a 130dp
            // label stacks the pair.
            if (dialogButtonsStack(maxWidth, DialogButtonGap, sides, labelWidths)) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(DialogButtonGap),
                ) {
                    // When stacked, confirm goes first, above dismiss.
                    filled(Modifier.fillMaxWidth())
                    outlined(Modifier.fillMaxWidth())
                }
                // This return keeps the Row below from also rendering once the stacked Column has
                // been emitted.
                return@BoxWithConstraints
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(DialogButtonGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Each lambda emits nothing when its action is null. The remaining weighted button
            // then takes the whole row.
            outlined(Modifier.weight(1f))
            filled(Modifier.weight(1f))
        }
    }
}

/**
 * True when a pair of auto-sized dialog buttons should **stack** rather than sit side-by-side.
 *
 * The fit decision is a direct comparison: a side-by-side button holds a label iff that label is
 * no wider than its half of the row minus the button's horizontal padding, i.e.
 * `2·(label + sides) + gap <= rowWidth`.
 */
fun dialogButtonsStack(
    rowWidth: Dp,
    gap: Dp,
    sides: Dp,
    labelWidths: List<Dp>,
): Boolean = labelWidths.any { it > (rowWidth - gap) / 2 - sides }

/**
 * The kit's pop-up menu surface: a hairline outline border and a 12dp radius. Callers supply
 * their own menu items.
 */
@Composable
fun AtlasDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset((-8).dp, 4.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        offset = offset,
        shape = RoundedCornerShape(12.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        content = content,
    )
}

/**
 * The kit's transient notice: a rounded (12dp) snackbar.
 *
 * [colorsFor] returns a background/content pair to tint a snackbar by its message; returning
 * null keeps the theme default.
 */
@Composable
fun AtlasSnackbarHost(
    state: SnackbarHostState,
    modifier: Modifier = Modifier,
    colorsFor: ((SnackbarData) -> Pair<Color, Color>)? = null,
) {
    SnackbarHost(hostState = state, modifier = modifier) { data ->
        val tint = colorsFor?.invoke(data)
        // A null result from colorsFor, or no colorsFor at all, leaves the Snackbar on its theme
        // colors.
        if (tint != null) {
            Snackbar(
                snackbarData = data,
                shape = RoundedCornerShape(12.dp),
                containerColor = tint.first,
                contentColor = tint.second,
            )
        } else {
            Snackbar(
                snackbarData = data,
                shape = RoundedCornerShape(12.dp),
            )
        }
    }
}

/**
 * A 40dp rounded button: a 15% wash of [tint] behind a 20dp glyph. Default tint is the theme
 * primary; [enabled]=false disables the tap.
 */
@Composable
fun AtlasTintedIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.primary,
    enabled: Boolean = true,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.size(40.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        color = tint.copy(alpha = 0.15f),
        contentColor = tint,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(imageVector = icon, contentDescription = contentDescription, modifier = Modifier.size(20.dp))
        }
    }
}

/**
 * The kit's switch palette: the unchecked thumb and border use a slate neutral (lighter in the
 * dark theme) so unchecked switches stay visible in both themes.
 */
@Composable
fun atlasSwitchColors(): SwitchColors {
    val offColor = if (AtlasFormColors.isDark()) Color(0xFF94A3B8) else Color(0xFF64748B)
    return SwitchDefaults.colors(
        uncheckedThumbColor = offColor,
        uncheckedBorderColor = offColor,
    )
}

/**
 * Guarantee a minimum contrast for recolored line icons against their background, lifting the tint
 * toward black/white until it clears [min] (default 3.0, the WCAG non-text contrast threshold).
 */
fun legibleLine(
    color: Color,
    background: Color,
    min: Float = 3f,
): Color {
    // Colors that already clear min come back unchanged.
    if (lineContrast(color, background) >= min) return color
    // The target is the extreme farther from the background. Dark backgrounds (luminance below
    // 0.5) lift toward white, and light ones toward black.
    val target = if (background.luminance() < 0.5f) Color.White else Color.Black
    var out = color
    var t = 0f
    // The tint moves toward the target in 0.05 steps, re-checking contrast each time. It stops at
    // the first step that clears min. If even pure black or white cannot reach min, it stops at t
    // = 1 and returns the target itself.
    while (t < 1f && lineContrast(out, background) < min) {
        t += 0.05f
        // Float steps can overshoot 1 slightly, so t is capped to keep the blend within
        // color..target.
        out = lerp(color, target, t.coerceAtMost(1f))
    }
    return out
}

/** WCAG contrast ratio between two colors (1..21). */
private fun lineContrast(
    a: Color,
    b: Color,
): Float {
    val la = a.luminance()
    val lb = b.luminance()
    val lighter = max(la, lb)
    val darker = minOf(la, lb)
    // The 0.05 offsets keep the divisor above zero. For example, white on black gives (1 + 0.05) /
    // (0 + 0.05) = 21, and identical colors give 1.
    return (lighter + 0.05f) / (darker + 0.05f)
}

/**
 * Joins already-localized segments with a middle-dot separator, nbsp-guarded so no wrap can land
 * right after a dot.
 */
fun List<String>.joinWithDots(): String = joinToString(" \u00b7\u00a0")
