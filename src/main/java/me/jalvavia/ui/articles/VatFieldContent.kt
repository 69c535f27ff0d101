/*
 * Forwards a chosen measure unit id straight to updateMeasureUnit.
 */
package me.jalvavia.ui.articles

internal fun MeasureUnitChangeHandler(viewModel: ArticleFormViewModel, measureUnitId: Int) {
    viewModel.updateMeasureUnit(measureUnitId)
}
