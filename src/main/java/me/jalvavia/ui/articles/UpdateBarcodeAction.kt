/*
 * An adapter that forwards each barcode text change to the view model's updateBarcode.
 */
package me.jalvavia.ui.articles

private class UpdateBarcodeAction(
    private val viewModel: ArticleFormViewModel
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.updateBarcode(it)
    }
}
