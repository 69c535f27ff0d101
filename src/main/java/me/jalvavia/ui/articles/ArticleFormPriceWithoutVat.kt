/*
 * Wraps the ViewModel's price-without-VAT update as a text-change callback.
 */
package me.jalvavia.ui.articles

internal fun onPriceWithoutVatChange(viewModel: ArticleFormViewModel): (String) -> Unit =
    { viewModel.updatePriceWithoutVat(it) }
