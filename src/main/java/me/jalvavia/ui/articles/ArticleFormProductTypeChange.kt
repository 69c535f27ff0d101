package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.ProductType

// the product type can't be changed while locked
internal fun onTypeChange(locked: Boolean, viewModel: ArticleFormViewModel): (ProductType) -> Unit =
    { if (!locked) viewModel.updateProductType(it) }
