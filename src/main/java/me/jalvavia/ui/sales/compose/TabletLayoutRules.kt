package me.jalvavia.ui.sales.compose

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Tunables for the tablet layout — sizes that decide how it looks and fits. */

/** No-break space used to glue a cart line's quantity, "x" and name together. */
const val NBSP: Char = '\u00A0'

// Hairline between panels.
val TABLET_PANEL_DIVIDER = 1.dp

// Narrowest grid bar and cart bar the split may take.
val TABLET_GRID_BAR_MIN_WIDTH = 466.dp
/**
 * Together with the divider, both minimums need 466 + 333 + 1 = 800dp; below that the grid bar's
 * minimum wins.
 */
val TABLET_CART_MIN_WIDTH = 333.dp

/**
 * The cart's width within [available] at [leftFraction], raised to the cart's minimum
 * width as far as the grid bar can still keep its own minimum.
 */
fun tabletCartWidth(available: Dp, leftFraction: Float): Dp {
    // Clamped so a window narrower than the divider gives zero room rather than a negative width.
    val room = (available - TABLET_PANEL_DIVIDER).coerceAtLeast(0.dp)
    val wanted = room * leftFraction
    // Goes negative when room is under the grid bar's minimum; the floor below then follows it.
    val ceiling = room - TABLET_GRID_BAR_MIN_WIDTH
    // The cart's minimum only applies while the grid bar keeps its own; otherwise the cart takes
    // what is left beyond the grid minimum.
    val floor = minOf(TABLET_CART_MIN_WIDTH, ceiling)
    // No upper clamp: a large fraction can still squeeze the grid bar. For 700dp at 0.3, room is
    // 699, wanted 209.7 and ceiling 233, so the result is 233.
    return maxOf(wanted, floor)
}

/** The cart's share of [available] at [leftFraction], without clamping. */
fun tabletCartShare(available: Dp, leftFraction: Float): Dp =
    (available - TABLET_PANEL_DIVIDER).coerceAtLeast(0.dp) * leftFraction

/** The totals panel goes compact below this screen height. */
val TABLET_COMPACT_TOTALS_BELOW = 640.dp

/**
 * Strict: a height of exactly 640dp keeps the full totals.
 */
fun tabletTotalsCompact(screenHeight: Dp): Boolean = screenHeight < TABLET_COMPACT_TOTALS_BELOW

/** Fewest cart lines that must fit while the keyboard is up before the totals go compact. */
const val TABLET_KEYBOARD_MIN_LINES: Int = 2

/** With the keyboard up, the totals go compact when fewer than [TABLET_KEYBOARD_MIN_LINES] cart lines fit. */
fun tabletKeyboardTotalsCompact(keyboardUp: Boolean, linesRoom: Dp, lineHeight: Dp): Boolean =
    keyboardUp && lineHeight > 0.dp && linesRoom < lineHeight * TABLET_KEYBOARD_MIN_LINES

/** Whether a product tile of [tileWidth] is narrower than the badge-strip threshold. */
fun tabletTileBadgeStrip(tileWidth: Dp): Boolean = tileWidth < TABLET_TILE_BADGE_STRIP_BELOW

/** Tile width below which a tile uses the badge strip. */
val TABLET_TILE_BADGE_STRIP_BELOW = 120.dp

/** Gap between the back button and the avatar in the header. */
val TABLET_HEADER_AVATAR_GAP = 8.dp

/** Gap between the avatar and the clock in the header. */
val TABLET_HEADER_CLOCK_GAP = 12.dp

/** The header shows the clock only while back button, avatar, clock and their gaps fit [available]. */
fun tabletHeaderShowsClock(available: Dp, back: Dp, avatar: Dp, clock: Dp): Boolean =
    back + TABLET_HEADER_AVATAR_GAP + avatar + TABLET_HEADER_CLOCK_GAP + clock <= available

/** Gap between the picker, cash and card buttons in the single-row footer. */
val TABLET_FOOTER_GAP = 12.dp

/** The footer stacks when its three parts and their gaps do not fit [available]. */
fun tabletFooterStacks(available: Dp, picker: Dp, cash: Dp, card: Dp): Boolean =
    picker + cash + card + TABLET_FOOTER_GAP * 2 > available

/** Font size of a pay amount fitted into [room], which counts as at least 1. */
fun tabletPayAmountSp(room: Float, amountWidth: Float, preferredSp: Int, minSp: Int): Int =
    fittedLabelSp(room.coerceAtLeast(1f), amountWidth, preferredSp, minSp)

/**
 * Fits the pay amount beside its label first; when that size drops below
 * [labelAboveBelowSp], the amount is sized for [roomAlone] and marked as below.
 */
fun tabletPayAmountFit(
    roomBeside: Float,
    roomAlone: Float,
    amountWidth: Float,
    preferredSp: Int,
    labelAboveBelowSp: Int,
    minSp: Int,
): PayAmountFit {
    // A size equal to the threshold stays beside the label.
    val beside = tabletPayAmountSp(roomBeside, amountWidth, preferredSp, minSp)
    if (beside >= labelAboveBelowSp) return PayAmountFit(beside, labelAbove = false)
    // Marked below even when the alone size is no larger than the beside size.
    return PayAmountFit(tabletPayAmountSp(roomAlone, amountWidth, preferredSp, minSp), labelAbove = true)
}

/** The tablet sales layout is shown when the setting is on and the window is at least 600dp wide or landscape. */
fun tabletSalesLayoutShown(setting: Boolean, windowWidthDp: Int, landscape: Boolean = false): Boolean =
    setting && (windowWidthDp >= 600 || landscape)

/** While the receipt is open, the layout already drawn is kept; otherwise [shown] decides. */
fun salesLayoutTablet(shown: Boolean, drawn: Boolean?, receiptOpen: Boolean): Boolean =
    if (receiptOpen && drawn != null) drawn else shown

/** Cart widths below this count as narrow. */
val TABLET_NARROW_CART_BELOW = 240.dp

/** Whether the cart is narrow. */
fun tabletCartNarrow(cartWidth: Dp): Boolean = cartWidth < TABLET_NARROW_CART_BELOW

/**
 * Text of one cart line: quantity, "x" and name, followed by the unit price in parentheses
 * unless a narrow cart shows a single item whose unit price equals [lineTotal].
 * [joinQuantity] glues the parts with no-break spaces; with [quantityAbove] only the name
 * and price remain, as the quantity is shown above.
 */
fun tabletCartLineText(
    quantity: Double,
    name: String,
    unitPrice: String,
    lineTotal: String,
    narrowCart: Boolean,
    joinQuantity: Boolean = false,
    quantityAbove: Boolean = false,
    unitCode: String? = null,
): String {
    // Compared to lineTotal as text, so the duplicate is only dropped when both strings match
    // exactly.
    val unitText = cartLineUnitPrice(unitPrice, unitCode)
    // In a narrow cart a single item's unit price repeats the line total, so it is left out.
    val singleQuantityDuplicate = narrowCart && quantity == 1.0 && unitText == lineTotal

    // The quantity is left out entirely here, since it is drawn on its own row.
    if (quantityAbove) return if (singleQuantityDuplicate) name else "$name ($unitText)"

    val glue = if (joinQuantity) NBSP else ' '
    val rawQuantity = cartLineQuantity(quantity, unitCode)
    // Spaces inside the quantity text are glued too, so a wrap never splits the quantity itself.
    val quantityText = if (joinQuantity) rawQuantity.replace(' ', NBSP) else rawQuantity
    val base = "$quantityText${glue}x${glue}$name"
    return if (singleQuantityDuplicate) base else "$base ($unitText)"
}

/** Height of the bottom buttons on tablets; phones use 48dp. */
internal val TABLET_BOTTOM_BUTTON_HEIGHT = 52.dp

/** Bottom padding under the cart buttons on tablets; phones use 16dp. */
internal val TABLET_BOTTOM_INSET = 12.dp

/**
 * Phones keep the 48dp height.
 */
internal fun tabletQuickPayHeight(tablet: Boolean): Dp =
    if (tablet) TABLET_BOTTOM_BUTTON_HEIGHT else 48.dp

/**
 * Phones keep the 16dp padding.
 */
internal fun tabletCartButtonsBottomPadding(tablet: Boolean): Dp = if (tablet) TABLET_BOTTOM_INSET else 16.dp

/** Top offset of the quick-pay button in its bar: centered, or at the bottom when [atFoot]. */
internal fun tabletQuickPayTop(barHeight: Int, buttonHeight: Int, atFoot: Boolean): Int {
    // Negative when the button is taller than its bar, which places it above the bar's top.
    val remaining = barHeight - buttonHeight
    // Integer halving puts an odd leftover pixel below: a 9px remainder gives a top of 4.
    return if (atFoot) remaining else remaining / 2
}

/** One cart line's height: text, 24dp padding, then divider. */
fun tabletCartLineHeight(textHeight: Dp): Dp = textHeight + 24.dp + TABLET_PANEL_DIVIDER
/**
 * With an 18dp total and a 20dp name this gives 16 + 20 + 2 + 20 + 1 = 59dp.
 */
internal val TABLET_QUANTITY_LINE_PADDING = 8.dp
internal val TABLET_QUANTITY_ROW_HEIGHT = 20.dp
internal val TABLET_QUANTITY_ROW_GAP = 2.dp

/** Height of a cart line with the quantity row above the name. */
internal fun tabletCartLineHeightQuantityAbove(totalHeight: Dp, nameHeight: Dp): Dp =
    TABLET_QUANTITY_LINE_PADDING * 2 +
        maxOf(TABLET_QUANTITY_ROW_HEIGHT, totalHeight) +
        TABLET_QUANTITY_ROW_GAP +
        nameHeight +
        TABLET_PANEL_DIVIDER

/** Quantity text shown above the item name. */
internal fun tabletCartQuantityLine(quantity: Double, unitCode: String? = null): String =
    "${cartLineQuantity(quantity, unitCode)} \u00D7"

/** The quantity moves above the name in a narrow cart. */
internal fun tabletCartQuantityAbove(narrowCart: Boolean): Boolean = narrowCart

/** The tablet grid is upright when the screen is taller than wide. */
fun tabletGridUpright(tablet: Boolean, screenWidthDp: Int, screenHeightDp: Int): Boolean =
    tablet && screenHeightDp > screenWidthDp

/** The header uses the large clock on tablets or with a widened cart. */
fun tabletHeaderLargeClock(tablet: Boolean, widenedCart: Boolean): Boolean = tablet || widenedCart

/** Grid columns: [requested] within 2..6; upright grids are further limited by how many minimum-width tiles fit. */
internal fun tabletGridColumns(requested: Int, gridWidth: Dp, spacing: Dp, upright: Boolean): Int {
    val rowColumns = requested.coerceIn(2, 6)
    if (!upright) return rowColumns
    // One spacing is added to the width because n tiles need only n - 1 gaps. A 500dp grid with
    // 8dp spacing fits 508 / 136 = 3 tiles.
    val byWidth = ((gridWidth + spacing).value / (TABLET_UPRIGHT_TILE_MIN_WIDTH + spacing).value).toInt()
    // The requested count stays the upper bound.
    return byWidth.coerceIn(2, rowColumns)
}

/** Minimum tile width in an upright grid. */
val TABLET_UPRIGHT_TILE_MIN_WIDTH = 128.dp

/**
 * Largest whole sp size from [preferredSp] down to [minSp] at which a label that is
 * [widthAtPreferred] wide at [preferredSp] fits [available], scaling width proportionally.
 * Returns [preferredSp] when either width is not positive.
 */
fun fittedLabelSp(available: Float, widthAtPreferred: Float, preferredSp: Int, minSp: Int = 12): Int {
    // Returning early also avoids scaling by a non-positive width.
    if (widthAtPreferred <= 0f || available <= 0f) return preferredSp
    // A floor above the preference wins.
    if (minSp > preferredSp) return minSp
    // At minSp the label can still be wider than available.
    var size = preferredSp
    // For preferred 20, width 150 and available 100, sizes fall until 13, where 13 * 7.5 = 97.5
    // fits.
    while (size * widthAtPreferred / preferredSp > available && size > minSp) size -= 1
    return size
}
