package me.jalvavia.ui.sales.compose

/** Records that the pay-amount row dropped beneath the label. */
internal class PayLabelAboveReporter(
    private val decisions: TabletLayoutDecisions,
    private val cartWidth: Float,
) : (Boolean) -> Unit {
    override fun invoke(shown: Boolean) {
        // The flag is passed through as applied, under id "pay-label-above".
        decisions.report("pay-label-above", shown, PayLabelAboveDetail(cartWidth))
    }
}
