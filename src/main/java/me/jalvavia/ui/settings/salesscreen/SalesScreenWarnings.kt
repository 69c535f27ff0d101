package me.jalvavia.ui.settings.salesscreen

import androidx.compose.ui.unit.Dp
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.ui.sales.compose.SalesLook
import me.jalvavia.ui.sales.compose.SalesMode
import me.jalvavia.ui.sales.compose.TABLET_PANEL_DIVIDER
import me.jalvavia.ui.sales.compose.phoneGridColumns
import me.jalvavia.ui.sales.compose.tabletCartWidth
import me.jalvavia.ui.sales.compose.tabletGridColumns
import me.jalvavia.ui.sales.compose.tabletGridUpright

/** Tile widths (dp) below which product names become small. */
const val MIN_PHONE_TILE_DP = 72
/**
 * Tablet tiles need more width than phone tiles before names count as small.
 */
const val MIN_TABLET_TILE_DP = 80

/** Width (dp of the window) below which the tablet layout is warned about as narrow. */
const val MIN_TABLET_LAYOUT_DP = 600

/**
 * Warnings for the **draft** Sales screen: things the settings allow but that
 * make the screen feel cramped. Each message is a single sentence.
 *
 * @param screenWidthDp the device's width in dp.
 * @param shrunkNames product names whose words still break even at the smallest text size.
 */
fun layoutWarnings(
    look: SalesLook,
    screenWidthDp: Int,
    shrunkNames: Collection<String>,
    tablet: Boolean = false,
    screenHeightDp: Int = 0,
): List<String> {
    val warnings = mutableListOf<String>()

    // Only a tablet layout chosen on a window narrower than 600 dp is warned about; phone layouts
    // never get this warning.
    if (look.tabletLayout && screenWidthDp < MIN_TABLET_LAYOUT_DP) {
        warnings += "Ekran Tablet na ovom uređaju je uzak " +
            "($screenWidthDp dp): korpa i artikli su stisnuti jedno uz drugo."
    }

    // CART_ALWAYS shows no product grid. The tablet layout always uses the grid, whatever the
    // products view mode is.
    val usesGrid = look.mode != SalesMode.CART_ALWAYS &&
        (look.tabletLayout || look.productsViewMode == SettingsManager.ProductsViewMode.GRID)
    if (usesGrid) {
        val tileWidth = tileWidthDp(look, screenWidthDp, tablet, screenHeightDp)
        // The limit follows the chosen layout: 80 dp for tablet, 72 dp for phone.
        if (tileWidth < (if (look.tabletLayout) MIN_TABLET_TILE_DP else MIN_PHONE_TILE_DP)) {
            warnings += "Pločice su uske ($tileWidth dp) pa su nazivi sitni " +
                "— manje kolona daje veće pločice."
        }
    }

    // Repeated names count once. At most three are quoted; five names give three quoted plus " i
    // još 2".
    val lost = shrunkNames.distinct()
    if (lost.isNotEmpty()) {
        val names = lost.take(3).joinToString(", ") { "„${it.shortenedForWarning()}“" }
        val more = if (lost.size > 3) " i još ${lost.size - 3}" else ""
        warnings += "Riječ u nazivu se lomi i na najmanjem slovu " +
            "(manje kolona ili kraći naziv): $names$more."
    }

    return warnings
}

/**
 * Rough width of one product tile. Tablet layout: the grid shares the width
 * with the cart panel; phone: full width minus padding.
 */
fun tileWidthDp(look: SalesLook, screenWidthDp: Int, tablet: Boolean = false, screenHeightDp: Int = 0): Int {
    // Example for a phone at 360 dp with 4 columns: (336 - 3·8) / 4 = 78 dp. The result is
    // truncated.
    val (gridWidth, columns, spacing) = if (look.tabletLayout) {
        val pane = if (tablet) {
            val width = screenWidthDp.toFloat()
            // The exact cart width, the divider and 16 dp of padding are taken from the window
            // width.
            width - TABLET_PANEL_DIVIDER.value -
                tabletCartWidth(Dp(width), look.panelRatio.leftFraction).value - 16f
        } else {
            // Without the tablet flag, the grid pane is estimated from the right-hand share of the
            // width.
            screenWidthDp * look.panelRatio.rightFraction - 16f
        }
        // Gaps grow with the tile button scale.
        val spacing = 8 * look.tileButtonScale
        val columns = tabletGridColumns(
            look.tabletGridColumns,
            Dp(pane),
            Dp(spacing),
            tabletGridUpright(tablet, screenWidthDp, screenHeightDp),
        )
        Triple(pane, columns, spacing)
    } else {
        val columns = phoneGridColumns(look.gridColumns, screenWidthDp.toFloat(), tablet)
        Triple((screenWidthDp - 24).toFloat(), columns, 8f)
    }
    return ((gridWidth - spacing * (columns - 1)) / columns).toInt()
}

/**
 * Names over 24 characters keep at most 23, plus an ellipsis.
 */
private fun String.shortenedForWarning(): String =
    if (length > 24) take(23).trimEnd() + "…" else this

/** Short label for the status chip: count + the matching plural form. */
fun warningsChipLabel(count: Int): String {
    val word = when {
        // 1, 21 and 101 take the singular form. 11, 111, 2 and 5 take the plural form.
        count % 10 == 1 && count % 100 != 11 -> "upozorenje"
        else -> "upozorenja"
    }
    return "$count $word"
}

/**
 * Whether the layout choice is offered: on screens at least
 * [MIN_TABLET_LAYOUT_DP] wide, or when the live or the draft setting
 * already uses the tablet layout.
 */
fun showsScreenChoice(
    smallestScreenWidthDp: Int,
    liveTablet: Boolean,
    draftTablet: Boolean,
): Boolean =
    smallestScreenWidthDp >= MIN_TABLET_LAYOUT_DP || liveTablet || draftTablet
