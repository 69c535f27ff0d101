package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.PriceListResponse

// price input of the default price list
internal fun onPriceChange(viewModel: ArticleFormViewModel, priceList: PriceListResponse): (String) -> Unit =
    { viewModel.updatePrice(priceList.id, it) }
