/*
 * Forwards a chosen section number to the view model as a callback.
 */
package me.jalvavia.ui.tables.compose

private class SectionSelectAction(
    private val viewModel: TablesViewModel,
) : (Int) -> Unit {
    override fun invoke(section: Int) {
        viewModel.selectSection(section)
    }
}
