/*
 * An adapter that forwards each name text change to the view model's updateName.
 */
package me.jalvavia.ui.articles

private class UpdateNameAction(
    private val viewModel: ArticleFormViewModel
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.updateName(it)
    }
}
