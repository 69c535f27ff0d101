/*
 * Computes layout geometry for a split-payment pane. It holds two spacing sets, fixed header and
 * button heights, and a tight summary height, which together give the slack left for the summary
 * under a height cap. splitSummarySlack removes the top and bottom padding from the cap, passes
 * the rest to splitSummaryRoom, then subtracts the summary height. splitFocusedLegScroll picks a
 * scroll offset that keeps the focused leg visible, and splitCanAddLeg caps how many legs may be
 * added.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp

// top=20dp, headerGap=10dp, buttonsGap=10dp, bottom=30dp
private val SPLIT_PANE_SPACING = SplitPaneSpacing(
    top = 20.dp, headerGap = 10.dp, buttonsGap = 10.dp, bottom = 30.dp
)

// top=10dp, headerGap=5dp, buttonsGap=5dp, bottom=15dp
private val SPLIT_PANE_SPACING_TIGHT = SplitPaneSpacing(
    top = 10.dp, headerGap = 5.dp, buttonsGap = 5.dp, bottom = 15.dp
)

val SPLIT_HEADER_HEIGHT = 16f + 36f + 4f
/**
 * Two payment rows stacked with 16 between them.
 */
val SPLIT_BUTTONS_HEIGHT = PAYMENT_ROW_HEIGHT + 16f + PAYMENT_ROW_HEIGHT
/**
 * In tight mode the summary is one payment row tall.
 */
private val SPLIT_SUMMARY_TIGHT_HEIGHT = PAYMENT_ROW_HEIGHT

internal fun splitPaneSpacing(tight: Boolean): SplitPaneSpacing =
    if (tight) SPLIT_PANE_SPACING_TIGHT else SPLIT_PANE_SPACING

// Room left in the summary slice once the header, the buttons, and the gaps around them are taken.
fun splitSummaryRoom(panes: Float, header: Float, buttons: Float, headerGap: Float, buttonsGap: Float): Float =
    maxOf(0f, panes - header - headerGap - buttonsGap - buttons)

/**
 * How much the summary slice may grow before the pane renders taller than its cap (negative when it
 * already overflows).
 */
internal fun splitSummarySlack(
    cap: Float,
    spacing: SplitPaneSpacing,
    header: Float = SPLIT_HEADER_HEIGHT,
    summary: Float = SPLIT_SUMMARY_TIGHT_HEIGHT,
    buttons: Float = SPLIT_BUTTONS_HEIGHT
): Float = splitSummaryRoom(
    cap - spacing.top.value - spacing.bottom.value, header, buttons,
    spacing.headerGap.value, spacing.buttonsGap.value
) - summary

/**
 * Keeps the focused leg in view, together with the following leg when both fit in the viewport;
 * when they don't fit, the focused leg's top wins.
 */
internal fun splitFocusedLegScroll(
    leg: SplitSpan, next: SplitSpan?, viewport: Int, scroll: Int, maxScroll: Int
): Int {
    // A zero or negative viewport leaves the scroll unchanged.
    if (viewport <= 0) return scroll
    val target = if (next != null && next.bottom - leg.top <= viewport) next.bottom else leg.bottom
    val nextScroll = when {
        leg.top < scroll -> leg.top
        // Example: leg 100..180, next bottom 260, viewport 200, scroll 0 gives target 260, then
        // minOf(60, 100) = 60.
        target > scroll + viewport -> minOf(target - viewport, leg.top)
        else -> scroll
    }
    // A negative maxScroll is treated as 0, so the result is never negative.
    return nextScroll.coerceIn(0, maxScroll.coerceAtLeast(0))
}

/**
 * Vertical span from the top in the parent to the top plus the height, in whole pixels.
 */
private fun LayoutCoordinates.splitSpanOf() =
    positionInParent().y.toInt().let { SplitSpan(it, it + size.height) }

/** Whether another payment leg may be added. */
internal fun splitCanAddLeg(entries: List<SplitPaymentEntry>, hasCustomer: Boolean): Boolean {
    // Five legs is a hard cap, even when unused methods remain.
    if (entries.size >= 5) return false
    // Another leg is possible only while some allowed method is not used by any leg yet.
    return getAllowedSplitPaymentMethods(hasCustomer).any { method -> entries.none { it.method == method } }
}
