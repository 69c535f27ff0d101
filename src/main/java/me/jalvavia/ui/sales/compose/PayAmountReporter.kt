package me.jalvavia.ui.sales.compose

/** Records that the ZA UPLATU amount stepped under its preferred size. */
internal class PayAmountReporter(
    private val decisions: TabletLayoutDecisions,
    private val cartWidth: Float,
) : (Int, Int) -> Unit {
    /**
     * Applied only when the size fell below preferred: 22 under 24 is true, 24 at 24 is false.
     */
    override fun invoke(sp: Int, preferred: Int) {
        decisions.report(
            key = "pay-amount",
            applies = sp < preferred,
            message = PayAmountSpDetail(sp, preferred, cartWidth),
        )
    }
}
