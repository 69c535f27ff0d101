/*
 * Wraps the view model's transfer cancel as a plain no-argument callback.
 */
package me.jalvavia.ui.tables.compose

private class CancelTransferAction(
    private val viewModel: TablesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelTransferMode()
    }
}
