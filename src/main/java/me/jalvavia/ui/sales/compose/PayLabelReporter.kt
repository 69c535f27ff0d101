package me.jalvavia.ui.sales.compose

/** Records that the pay label stepped under its preferred size. */
internal class PayLabelReporter(
    private val decisions: TabletLayoutDecisions,
    private val compact: Boolean,
    private val cartWidth: Float,
) : (Int) -> Unit {
    override fun invoke(sp: Int) {
        // Compact carts prefer 14sp, others 15sp, so 14sp counts as stepped only when not compact.
        val preferred = if (compact) 14 else 15
        decisions.report(
            key = "pay-label",
            applies = sp < preferred,
            message = PayLabelSteppedDetail(sp, cartWidth),
        )
    }
}
