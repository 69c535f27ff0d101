package me.jalvavia.ui.sales.compose

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Measure policy of the `Layout { }` in [TabletProductsFooter].
 * The footer has three measured slots, taken by index: submenu, total and charge.
 * They either sit side by side in one row, or stack with the submenu on top and
 * total and charge sharing the row below in two equal columns. The choice is made
 * from the slots' intrinsic widths against the available width and is reported
 * through [onStacked].
 */
internal class TabletFooterMeasurePolicy(
    private val onStacked: (Boolean) -> Unit,
    private val tablet: Boolean,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Slots are taken by position, so exactly this order is needed: submenu, total, charge.
        // Fewer than three children throws.
        val submenu = measurables[0]
        val total = measurables[1]
        val charge = measurables[2]
        val maxW = constraints.maxWidth
        val gap = TABLET_FOOTER_GAP.roundToPx()
        // Decide between side-by-side and stacked from the slots' intrinsic widths.
        val submenuIntrW = submenu.maxIntrinsicWidth(Int.MAX_VALUE).toDp()
        val totalIntrW = total.maxIntrinsicWidth(Int.MAX_VALUE).toDp()
        val chargeIntrW = charge.maxIntrinsicWidth(Int.MAX_VALUE).toDp()
        val stacked =
            tabletFooterStacks(
                maxW.toDp(),
                submenuIntrW,
                totalIntrW,
                chargeIntrW,
            )
        // Report the layout decision to the caller.
        onStacked(stacked)
        // Minimum width and height are dropped, so a child may come out narrower or shorter than
        // the incoming minimums.
        val childC = Constraints(maxWidth = maxW, maxHeight = constraints.maxHeight)
        return if (stacked) {
            // Two equal columns with one gap between them, e.g. maxW 800, gap 16 gives 392 each.
            // The clamp keeps fixedWidth from getting a negative value when gap exceeds maxW.
            val col = ((maxW - gap) / 2).coerceAtLeast(0)
            val subP = submenu.measure(childC)
            val totalP = total.measure(Constraints.fixedWidth(col).copy(maxHeight = constraints.maxHeight))
            val chargeP = charge.measure(Constraints.fixedWidth(col).copy(maxHeight = constraints.maxHeight))
            val botH = maxOf(totalP.height, chargeP.height)
            // Submenu on top, then the gap, then the taller of total and charge.
            val layoutH = subP.height + gap + botH
            layout(maxW, layoutH) { TabletProductsFooterPlacement(subP, gap, totalP, botH, chargeP, maxW)(this) }
        } else {
            // Charge is measured first at full width and total gets what is left, so the submenu
            // is the first to shrink. E.g. maxW 1000, charge 200, total 300, gap 16 leaves the
            // submenu 468.
            val chargeP = charge.measure(childC)
            val totalP = total.measure(childC.copy(maxWidth = (maxW - chargeP.width - gap).coerceAtLeast(0)))
            val submenuP =
                submenu.measure(
                    childC.copy(
                        maxWidth = (maxW - chargeP.width - totalP.width - 2 * gap).coerceAtLeast(0),
                    ),
                )
            val h = maxOf(submenuP.height, totalP.height, chargeP.height)
            layout(maxW, h) { TabletProductsFooterQuickPayPlacement(submenuP, h, maxW, chargeP, tablet, totalP, gap)(this) }
        }
    }
}
