/*
 * Passes a chosen VAT group id straight to updateVatGroup.
 */
package me.jalvavia.ui.articles

internal fun VatGroupChangeHandler(viewModel: ArticleFormViewModel, vatGroupId: Int) {
    viewModel.updateVatGroup(vatGroupId)
}
