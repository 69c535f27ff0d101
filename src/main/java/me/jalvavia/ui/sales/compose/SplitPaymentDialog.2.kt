/*
 * Lays out five child slots (header, summary, banner, buttons, legs) with a custom Compose measure
 * policy, either as two panes side by side or as one column. Each child is found by its layoutId,
 * measured at a fixed width and offered only the height that the children measured before it left
 * over. Every slot except the banner is required, because those lookups are asserted non-null. In
 * two-pane mode, a modifier also lets the panes grow into the frame padding.
 */
package me.jalvavia.ui.sales.compose

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

// ── Pane layout (SplitPaymentPanes) ─────────────────────────────────────────
//
// In two-pane mode the header, summary and buttons form the left pane and the
// optional banner and the legs form the right pane. Otherwise all of them are
// stacked in a single column.

/** A slot in [SplitPaymentPanes]; `layoutId` values route each child pane. */
private enum class SplitPane { HEADER, SUMMARY, BANNER, BUTTONS, LEGS }

/**
 * Lays the children out by their SplitPane layoutId; the content must tag each child with
 * Modifier.layoutId.
 */
@Composable
private fun SplitPaymentPanes(
    twoPane: Boolean,
    headerGap: Dp,
    listGap: Dp,
    paneSpacing: SplitPaneSpacing,
    content: @Composable () -> Unit,
) {
    // Rebuilt only when one of the layout inputs changes.
    val policy = remember(twoPane, headerGap, listGap, paneSpacing) {
        // The order of measurement is not the order of placement: children that must stay whole
        // are measured first, and the rest get what remains.
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            // With unbounded height, every roomFor call and summaryMax become Int.MAX_VALUE, so
            // nothing is squeezed.
            val bounded = constraints.hasBoundedHeight
            // Gap below the banner, counted only when a banner is present.
            val bannerGap = 12.dp.roundToPx()
            if (twoPane) {
                val gap = SPLIT_PANE_GAP.roundToPx()
                // The left pane takes at most half of the space left after the gap. For example, a
                // 1000 px width and a 24 px gap give min(left, 488), and the right pane gets the
                // rest.
                val leftWidth = min(SPLIT_PANE_LEFT.roundToPx(), (width - gap) / 2)
                val rightWidth = width - leftWidth - gap
                val headerGapPx = paneSpacing.headerGap.roundToPx()
                val buttonsGapPx = paneSpacing.buttonsGap.roundToPx()
                // Left pane: header and buttons are measured first so the
                // summary gets only the height left over.
                val header = measurableFor(measurables, SplitPane.HEADER)!!
                    .measure(fixedWidth(leftWidth, roomFor(bounded, constraints, 0)))
                // Buttons are measured before the summary, so the summary cannot push them out of
                // the height.
                val buttons = measurableFor(measurables, SplitPane.BUTTONS)!!
                    .measure(fixedWidth(leftWidth, roomFor(bounded, constraints, header.height + headerGapPx)))
                // Only the summary is limited by both the header and the buttons; the header and
                // buttons themselves are measured against larger budgets.
                val summaryMax = if (!bounded) Int.MAX_VALUE else splitSummaryRoom(
                    constraints.maxHeight.toFloat(), header.height.toFloat(), buttons.height.toFloat(),
                    headerGapPx.toFloat(), buttonsGapPx.toFloat(),
                ).toInt()
                val summary = measurableFor(measurables, SplitPane.SUMMARY)!!
                    .measure(fixedWidth(leftWidth, summaryMax))
                val leftContentHeight = splitLeftPaneHeight(
                    header.height, summary.height, buttons.height, headerGapPx, buttonsGapPx)
                // Right pane: optional banner above the legs.
                val bannerP = measurableFor(measurables, SplitPane.BANNER)
                    ?.measure(fixedWidth(rightWidth, roomFor(bounded, constraints, 0)))
                // For example, a 40 px banner and a 12 dp gap of 24 px give bannerH 64; with no
                // banner, it is 0.
                val bannerH = (bannerP?.let { bannerGap + it.height }) ?: 0
                val legs = measurableFor(measurables, SplitPane.LEGS)!!
                    .measure(fixedWidth(rightWidth, roomFor(bounded, constraints, bannerH)))
                // The taller pane sets the height, capped at the available height.
                val height = constraints.constrainHeight(
                    splitPanesHeight(leftContentHeight, bannerH + legs.height, constraints.maxHeight))
                // The header and banner sit at the top. The buttons and legs are aligned to the
                // bottom edge of the final height, so any slack in a pane appears above them.
                layout(width, height) {
                    val rightX = leftWidth + gap
                    header.placeRelative(0, 0)
                    summary.placeRelative(0, header.height + headerGapPx)
                    buttons.placeRelative(0, height - buttons.height)
                    legs.placeRelative(rightX, height - legs.height)
                    bannerP?.placeRelative(rightX, 0)
                }
            } else {
                // Single column.
                val header = measurableFor(measurables, SplitPane.HEADER)!!
                    .measure(fixedWidth(width, roomFor(bounded, constraints, 0)))
                // Used both for the measuring budget and again at placement, so both must add the
                // same gap.
                val headerBottom = header.height + headerGap.roundToPx()
                val summary = measurableFor(measurables, SplitPane.SUMMARY)!!
                    .measure(fixedWidth(width, roomFor(bounded, constraints, headerBottom)))
                // listGap is reserved twice: once between the summary and the legs, and once
                // between the legs and what follows them.
                val afterSummary = headerBottom + summary.height + listGap.roundToPx() * 2
                val banner = measurableFor(measurables, SplitPane.BANNER)
                    ?.measure(fixedWidth(width, roomFor(bounded, constraints, afterSummary)))
                val afterBanner = afterSummary + (banner?.height?.plus(bannerGap) ?: 0)
                val buttons = measurableFor(measurables, SplitPane.BUTTONS)!!
                    .measure(fixedWidth(width, roomFor(bounded, constraints, afterBanner)))
                // Legs are measured last and get only the room left after the banner and buttons,
                // although they are placed above both.
                val legs = measurableFor(measurables, SplitPane.LEGS)!!
                    .measure(fixedWidth(width, roomFor(bounded, constraints, afterBanner + buttons.height)))
                // Matches the sum of the placements below: header, gap, summary, gap, legs, gap,
                // optional banner plus bannerGap, then buttons.
                val height = constraints.constrainHeight(afterBanner + buttons.height + legs.height)
                layout(width, height) {
                    header.placeRelative(0, 0)
                    var y = header.height + headerGap.roundToPx()
                    summary.placeRelative(0, y)
                    y += summary.height + listGap.roundToPx()
                    legs.placeRelative(0, y)
                    y += legs.height + listGap.roundToPx()
                    if (banner != null) {
                        banner.placeRelative(0, y)
                        y += banner.height + bannerGap
                    }
                    buttons.placeRelative(0, y)
                }
            }
        }
    }
    // In two-pane mode the panes reach into the part of the frame padding that
    // the pane spacing does not cover.
    val frame = if (twoPane) Modifier.intoFramePadding(
        SPLIT_FRAME_PADDING_TOP - paneSpacing.top,
        SPLIT_FRAME_PADDING_BOTTOM - paneSpacing.bottom) else Modifier
    // fillMaxWidth makes maxWidth the full available width, which the policy uses as its width.
    Layout(content = content, modifier = Modifier.fillMaxWidth().then(frame), measurePolicy = policy)
}

// Finds the child whose layoutId is [pane], if any.
private fun measurableFor(measurables: List<Measurable>, pane: SplitPane): Measurable? =
    measurables.firstOrNull { it.layoutId == pane }

// Height left below [used] px, or unbounded when the constraints are unbounded.
private fun roomFor(bounded: Boolean, constraints: Constraints, used: Int): Int =
    if (!bounded) Int.MAX_VALUE else (constraints.maxHeight - used).coerceAtLeast(0)

/**
 * minHeight stays 0, so a child may be shorter than the offered height but never narrower or
 * wider.
 */
private fun fixedWidth(width: Int, height: Int): Constraints =
    Constraints(minWidth = width, maxWidth = width, maxHeight = height)

// Lets the content grow into the frame padding: measures it [top] + [bottom]
// taller, reports that much less height and places it shifted up by [top].
// Non-positive values leave the modifier unchanged.
private fun Modifier.intoFramePadding(top: Dp, bottom: Dp): Modifier {
    // When only one side is positive, the other is coerced to 0 px below.
    if (top <= 0.dp && bottom <= 0.dp) return this
    return layout { measurable, constraints ->
        val topPx = top.roundToPx().coerceAtLeast(0)
        // For example, with top 8 dp and bottom 4 dp at density 2, topPx is 16 and padPx is 24.
        val padPx = topPx + bottom.roundToPx().coerceAtLeast(0)
        val child = measurable.measure(
            if (!constraints.hasBoundedHeight) constraints
            else constraints.copy(maxHeight = constraints.maxHeight + padPx))
        // A child measured 24 px taller reports its height minus that padding, so the parent sees
        // the original size while the child draws 16 px above it.
        layout(child.width, constraints.constrainHeight(child.height - padPx)) {
            child.place(0, -topPx)
        }
    }
}

/** Height of the two panes: the taller one, capped at [maxHeight]. */
fun splitPanesHeight(left: Int, right: Int, maxHeight: Int): Int =
    min(max(left, right), maxHeight)

/**
 * True only on a tablet. For other devices tabletTotalsCompact is not called at all.
 */
fun splitSummaryTight(tablet: Boolean, screenHeight: Dp): Boolean =
    tablet && tabletTotalsCompact(screenHeight)

/**
 * Frame padding that two-pane mode partly reclaims: the amount by which it exceeds paneSpacing.top
 * becomes the top overflow in intoFramePadding.
 */
val SPLIT_FRAME_PADDING_TOP = 20.dp
/**
 * Likewise, the amount by which this exceeds paneSpacing.bottom becomes the bottom overflow.
 */
val SPLIT_FRAME_PADDING_BOTTOM = 16.dp
