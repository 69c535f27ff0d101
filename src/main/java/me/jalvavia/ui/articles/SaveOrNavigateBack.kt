/*
 * Decides what Save does. An unchanged edit just goes back, and anything else is saved.
 */
package me.jalvavia.ui.articles

internal class SaveOrNavigateBack(
    private val viewModel: ArticleFormViewModel,
    private val dirty: Boolean,
    private val onNavigateBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // dirty is fixed when this object is built, so it reflects the composition that created
        // it. onNavigateBack is handed to save rather than called here.
        if (viewModel.isEditMode && !dirty) onNavigateBack()
        else viewModel.save(onNavigateBack)
    }
}
