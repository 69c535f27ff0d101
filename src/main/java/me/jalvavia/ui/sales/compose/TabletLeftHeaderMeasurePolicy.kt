package me.jalvavia.ui.sales.compose

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Measures the children [root, avatar, clock] of the tablet left header.
 *
 * The root block sits at the left edge; the clock (when shown) sits flush
 * with the right edge and the avatar is placed to its left with one clock
 * gap between them. Without a clock the avatar is flush with the right edge.
 *
 * [onClockLeftOut] is told on every measure whether the clock was dropped.
 */
private class TabletLeftHeaderMeasurePolicy(
    private val onClockLeftOut: (Boolean) -> Unit,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Children must arrive exactly in the order root, avatar, clock; fewer than three throws.
        val rootMeasurable = measurables[0]
        val avatarMeasurable = measurables[1]
        val clockMeasurable = measurables[2]
        val totalWidthPx = constraints.maxWidth
        val avatarGapPx = TABLET_HEADER_AVATAR_GAP.roundToPx()
        val clockGapPx = TABLET_HEADER_CLOCK_GAP.roundToPx()

        // Natural widths of each child, used to decide whether the clock fits.
        val rootMaxWidth = rootMeasurable.maxIntrinsicWidth(Int.MAX_VALUE)
        val avatarMaxWidth = avatarMeasurable.maxIntrinsicWidth(Int.MAX_VALUE)
        val clockMaxWidth = clockMeasurable.maxIntrinsicWidth(Int.MAX_VALUE)

        // The clock decision uses unconstrained intrinsic widths, converted to dp.
        val showClock = tabletHeaderShowsClock(
            totalWidthPx.toDp(),
            rootMaxWidth.toDp(),
            avatarMaxWidth.toDp(),
            clockMaxWidth.toDp(),
        )
        // Reported on every measure pass, not only when the value changes.
        onClockLeftOut(!showClock)

        // Children get zero minimum width and height, ignoring the incoming minimums.
        val childConstraints = Constraints(maxWidth = totalWidthPx, maxHeight = constraints.maxHeight)
        // A hidden clock is never measured, so it is never placed either.
        val clockPlaceable = if (showClock) clockMeasurable.measure(childConstraints) else null
        val avatarPlaceable = avatarMeasurable.measure(childConstraints)

        // Root gets whatever is left after the avatar, the optional clock
        // with its gap, and the avatar gap.
        val rightBlockWidth = avatarPlaceable.width +
            (clockPlaceable?.let { it.width + clockGapPx } ?: 0)
        // E.g. total 800, avatar 48, clock 120, clock gap 16, avatar gap 12 leaves 800 - 184 - 12
        // = 604 for root; overflow clamps to 0.
        val maxAllowedRootWidth = (totalWidthPx - rightBlockWidth - avatarGapPx).coerceAtLeast(0)
        val rootPlaceable = rootMeasurable.measure(
            childConstraints.copy(maxWidth = maxAllowedRootWidth),
        )

        // Tallest child, clamped into the incoming height range.
        val measuredHeight = maxOf(rootPlaceable.height, avatarPlaceable.height, clockPlaceable?.height ?: 0)
            .coerceIn(constraints.minHeight, constraints.maxHeight)

        return layout(totalWidthPx, measuredHeight) {
            // Each child is centered vertically; odd leftovers round down, toward the top.
            rootPlaceable.placeRelative(0, (measuredHeight - rootPlaceable.height) / 2)

            val clockRightX = totalWidthPx - (clockPlaceable?.width ?: 0)
            if (clockPlaceable != null) {
                clockPlaceable.placeRelative(clockRightX, (measuredHeight - clockPlaceable.height) / 2)
            }
            // Avatar's right edge is the clock's left minus the gap, or the full width without a
            // clock.
            val avatarX = (if (clockPlaceable != null) clockRightX - clockGapPx else totalWidthPx) -
                avatarPlaceable.width
            avatarPlaceable.placeRelative(avatarX, (measuredHeight - avatarPlaceable.height) / 2)
        }
    }
}
