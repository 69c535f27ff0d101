package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.PriceListResponse

// price input of each listed price list: passes the typed price to the ViewModel
internal fun onListPriceChange(viewModel: ArticleFormViewModel, priceList: PriceListResponse): (String) -> Unit =
    { viewModel.updatePrice(priceList.id, it) }
