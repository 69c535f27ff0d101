package me.jalvavia.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.jalvavia.ui.auth.compose.theme.AtlasColors

/**
 * Shared slim edge-to-edge status band: icon · text · optional chevron-action on a tinted fill with
 * a bottom rule.
 *
 *  - [text] takes an [AnnotatedString] so a band can bold its leading count via [appendCounted];
 *    a plain String still works via the overload below.
 *  - [description] sets a content description on the band row; leave null where the text itself
 *    carries the meaning.
 *  - [maxLines]: defaults to two lines, with an ellipsis on overflow.
 */
/** Fill alpha for the blue and red bands. */
private const val BAND_FILL_ALPHA = 0.1f
/** Rule alpha for the blue and red bands. */
private const val BAND_RULE_ALPHA = 0.3f
/** Amber (#92400E) used for the amber band's ink in light theme. */
private val Amber800 = Color(0xFF92400E)

/** Minimum height of a band, including its 1dp bottom rule. */
val StatusBandMinHeight: Dp = 40.dp

/**
 * Fill and rule are opaque once composited. Glyph tints the leading spinner or icon. Ink colors
 * the red band's text, the action label and chevron, and any bold count added with appendCounted.
 */
data class BandColors(val fill: Color, val rule: Color, val glyph: Color, val ink: Color)

/**
 * The band's colors per tone and theme: fill and rule are the tone color at a low alpha composited
 * over [page]. Pure + parameterized (colors injected); the [rememberBandColors] composable below only
 * reads the theme and delegates here.
 */
fun bandColors(
    tone: BandTone,
    dark: Boolean,
    page: Color,
    primary: Color,
    error: Color,
    onSurface: Color,
): BandColors {
    /**
     * Amber uses its own stronger alphas (0.14 fill, 0.35 rule) instead of the shared band
     * constants.
     */
    val (t, fillA, ruleA) = when (tone) {
        BandTone.AMBER -> Triple(WebTone.AMBER.c500, 0.14f, 0.35f)
        BandTone.BLUE -> Triple(primary, BAND_FILL_ALPHA, BAND_RULE_ALPHA)
        BandTone.RED -> Triple(WebTone.RED.c500, BAND_FILL_ALPHA, BAND_RULE_ALPHA)
    }
    // Label ink per tone+theme: blue ink is the theme's onSurface; amber `amber-800` in light, `400`
    // in dark; red ink is the saturated `400` in dark and `red-dark` in light.
    val glyph = when (tone) {
        // In light theme the amber glyph uses AtlasColors.warningText, while the amber ink below
        // uses Amber800.
        BandTone.AMBER -> if (dark) WebTone.AMBER.c400 else AtlasColors.warningText
        BandTone.BLUE -> primary
        BandTone.RED -> error
    }
    val ink = when (tone) {
        BandTone.AMBER -> if (dark) WebTone.AMBER.c400 else Amber800
        BandTone.BLUE -> onSurface
        BandTone.RED -> if (dark) WebTone.RED.c400 else AtlasColors.redDark
    }
    // Pre-composite the translucent fill/rule onto the opaque page so both come out opaque.
    return BandColors(
        fill = t.copy(alpha = fillA).compositeOver(page),
        rule = t.copy(alpha = ruleA).compositeOver(page),
        glyph = glyph,
        ink = ink,
    )
}

/** Reads the active Material theme background + tone colors and delegates to the injectable [bandColors]. */
@Composable
fun rememberBandColors(tone: BandTone): BandColors {
    // Theme colors come from the Material scheme, but dark is read from AtlasFormColors.isDark(),
    // not from the scheme.
    val scheme = MaterialTheme.colorScheme
    return bandColors(
        tone = tone,
        dark = AtlasFormColors.isDark(),
        page = scheme.background,
        primary = scheme.primary,
        error = scheme.error,
        onSurface = scheme.onSurface,
    )
}

/**
 * Splits a band label into its leading digits + the rest, so callers can bold the count;
 * [appendCounted] does the styling.
 */
fun splitLeadingCount(label: String): Pair<String, String> {
    // Stops at the first non-digit, so "12 orders" splits into "12" and " orders"; a label with no
    // leading digit gives an empty first part, and an empty label gives two empty strings.
    var i = 0
    while (i < label.length && label[i].isDigit()) i++
    return label.substring(0, i) to label.removePrefix(label.substring(0, i))
}

/** Appends [label] to this builder with its leading digit run (if any) bolded in [ink]. */
fun androidx.compose.ui.text.AnnotatedString.Builder.appendCounted(label: String, ink: Color) {
    // A label without leading digits is appended unstyled as a whole.
    val (digits, rest) = splitLeadingCount(label)
    if (digits.isNotEmpty()) {
        withStyle(SpanStyle(color = ink, fontWeight = FontWeight.Bold)) { append(digits) }
    }
    append(rest)
}

@Composable
fun StatusBand(
    tone: BandTone,
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    busy: Boolean = false,
    action: String? = null,
    onClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    description: String? = null,
    maxLines: Int = 2,
) {
    val colors = rememberBandColors(tone)
    // Scale the band's type with the theme's body size (14sp baseline).
    val scale = MaterialTheme.typography.bodyMedium.fontSize.value / 14f
    Column(modifier = modifier.fillMaxWidth()) {
        // Background comes before padding so the fill covers the padded area; clickable also comes
        // before padding, so the whole band, padding included, is the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // One dp short of the band's min height, leaving room for the 1dp rule below.
                .heightIn(min = StatusBandMinHeight - 1.dp)
                .background(colors.fill)
                .then(
                    if (description != null) {
                        // This description replaces what accessibility services announce for the
                        // row; leave it null to let the text speak for itself.
                        Modifier.semantics {
                            contentDescription = description
                        }
                    } else {
                        Modifier
                    },
                )
                .then(
                    if (onClick != null) {
                        // The band is clickable only when onClick is given; onClickLabel has no
                        // effect without it.
                        Modifier.clickable(
                            onClickLabel = onClickLabel,
                            onClick = onClick,
                        )
                    } else {
                        Modifier
                    },
                )
                .padding(start = 14.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leading glyph: a spinner while working (busy), else the tone icon, else nothing.
            if (busy) {
                // Busy takes precedence over icon, so a spinner replaces the icon while busy is
                // true.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = colors.glyph,
                    strokeWidth = 2.dp,
                )
            } else if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.glyph,
                )
            }
            // Only the red band tints its text and sets it in medium weight; the others use onSurface.
            val redWeight = tone == BandTone.RED
            // The type scales with bodyMedium's size over a 14sp baseline. At 16sp the scale is
            // about 1.14, so text is about 14.9sp on a 20.6sp line.
            Text(
                text = text,
                modifier = Modifier.weight(1f).padding(
                    start = if (busy || icon != null) 10.dp else 0.dp,
                ),
                color = if (redWeight) colors.ink else MaterialTheme.colorScheme.onSurface,
                fontSize = (13 * scale).sp,
                fontWeight = if (redWeight) FontWeight.Medium else FontWeight.Normal,
                lineHeight = (18 * scale).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines,
            )
            // Optional trailing action label followed by a chevron.
            if (action != null) {
                Spacer(Modifier.width(10.dp))
                Text(
                    text = action,
                    color = colors.ink,
                    fontSize = (11 * scale).sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.3.sp,
                    maxLines = 1,
                )
                // The chevron is decorative; the action label before it carries the meaning.
                Icon(
                    imageVector = AppIcons.chevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.ink,
                )
            }
        }
        // The 1dp rule plus the row's minimum of 39dp gives the band its 40dp minimum height.
        HorizontalDivider(thickness = 1.dp, color = colors.rule)
    }
}

/** Plain-text overload: wraps [text] in an [AnnotatedString]. */
@Composable
fun StatusBand(
    tone: BandTone,
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    busy: Boolean = false,
    action: String? = null,
    onClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    description: String? = null,
    maxLines: Int = 2,
) {
    // The plain string becomes an AnnotatedString with no spans, and every other argument is
    // passed through unchanged.
    StatusBand(
        tone = tone,
        text = AnnotatedString(text),
        modifier = modifier,
        icon = icon,
        busy = busy,
        action = action,
        onClick = onClick,
        onClickLabel = onClickLabel,
        description = description,
        maxLines = maxLines,
    )
}
