package me.jalvavia.ui.sales.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt
import me.jalvavia.data.model.article.Category
import me.jalvavia.ui.common.MenuIcons

const val CATEGORY_ICON_NONE = "none"

/**
 * The icon a tile shows for one category, or null when it shows only the
 * letter. An icon explicitly set to [CATEGORY_ICON_NONE] means no icon;
 * otherwise the chosen icon wins, then the automatic one. [MenuIcons.isKnown]
 * vets both ids, so an unknown value shows the letter instead.
 */
fun categoryTileIcon(category: Category): String? {
    // Checked before isKnown, so "none" also hides a known automatic icon.
    if (category.icon == CATEGORY_ICON_NONE) return null
    return when {
        MenuIcons.isKnown(category.icon) -> category.icon
        MenuIcons.isKnown(category.autoIcon) -> category.autoIcon
        else -> null
    }
}

/**
 * The letter a tile shows for one category, counted in code points so a
 * surrogate pair is never split. Uppercased with the Serbian-Latin locale.
 * Blank when there is nothing to show.
 */
fun categoryTileLetter(name: String): String {
    val trimmed = name.trim()
    if (trimmed.isEmpty()) return ""
    // The end index of the first code point, so a surrogate pair stays whole.
    return trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).uppercase(TILE_LOCALE)
}

private val TILE_LOCALE: Locale = Locale.forLanguageTag("sr-Latn-ME")

private fun channel(value: Int): Double {
    val c = value / 255.0
    return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
}

/** WCAG relative luminance of an ARGB colour. */
fun relativeLuminance(argb: Int): Double =
    0.2126 * channel(argb shr 16 and 0xFF) +
        0.7152 * channel(argb shr 8 and 0xFF) +
        0.0722 * channel(argb and 0xFF)

/** WCAG contrast ratio, always >= 1. */
fun contrastRatio(a: Int, b: Int): Double {
    val la = relativeLuminance(a)
    val lb = relativeLuminance(b)
    val hi = maxOf(la, lb)
    val lo = minOf(la, lb)
    // The 0.05 offsets keep the ratio finite; black on white gives 1.05 / 0.05 = 21.
    return (hi + 0.05) / (lo + 0.05)
}

/** Linear blend of two ARGB colours at [t] (0 = [a], 1 = [b]); the result is opaque. */
fun mixColor(a: Int, b: Int, t: Double): Int {
    fun channelMix(shift: Int): Int {
        val ca = a shr shift and 0xFF
        val cb = b shr shift and 0xFF
        // Clamped so a [t] outside 0..1 still yields a valid channel. Black to white at t = 0.5
        // gives 127.5, which rounds to 128 (0xFF808080).
        return (ca + (cb - ca) * t).roundToInt().coerceIn(0, 255)
    }
    return (0xFF shl 24) or
        (channelMix(16) shl 16) or
        (channelMix(8) shl 8) or
        channelMix(0)
}

/** Minimum contrast of a category mark against its card, in light and dark themes. */
const val LIGHT_MARK_CONTRAST = 3.0
const val DARK_MARK_CONTRAST = 4.0
private const val BLACK = 0xFF000000.toInt()
private const val WHITE = 0xFFFFFFFF.toInt()

/**
 * Moves [color] toward [toward] in steps of 1/50 until it reaches [ratio]
 * contrast against [card]; falls back to [toward] itself.
 */
private fun reach(color: Int, card: Int, toward: Int, ratio: Double): Int {
    val steps = 51
    for (i in 0 until steps) {
        // Step 0 forces full alpha so the starting colour is judged as it would look opaque,
        // matching the opaque results of mixColor. The steps run t = 0, 0.02 … 1.0, so the last
        // try is [toward] itself.
        val tone = if (i == 0) (0xFF shl 24) or (color and 0x00FFFFFF) else mixColor(color, toward, i / 50.0)
        if (contrastRatio(tone, card) >= ratio) return tone
    }
    // Reached only when even [toward] misses [ratio] against [card].
    return toward
}

fun categoryMarkTone(fill: Int, text: Int, card: Int, dark: Boolean): Int =
    if (dark) {
        reach(fill, card, WHITE, DARK_MARK_CONTRAST)
    } else {
        // A pale fill gives way to the text colour as the starting tone.
        val base = if (isPaleColor(fill)) text else fill
        reach(base, card, BLACK, LIGHT_MARK_CONTRAST)
    }

/** [Color] variant; the card counts as dark when its luminance is below 0.5. */
fun categoryMarkTone(fill: Color, text: Color, card: Color): Color =
    Color(categoryMarkTone(fill.toArgb(), text.toArgb(), card.toArgb(), card.luminance() < 0.5f))

/** True when the perceived lightness (0.299/0.587/0.114 weights) exceeds 0.8. */
fun isPaleColor(argb: Int): Boolean {
    val r = argb shr 16 and 0xFF
    val g = argb shr 8 and 0xFF
    val b = argb and 0xFF
    val lightness = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
    return lightness > 0.80
}
