/*
 * An adapter that forwards each SKU text change to the view model's updateSku.
 */
package me.jalvavia.ui.articles

private class UpdateSkuAction(
    private val viewModel: ArticleFormViewModel
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.updateSku(it)
    }
}
