package me.jalvavia.ui.sales.compose

import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.PriceList
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.invoice.InvoiceRequest

/** What the tablet sales screen can ask for; every callback but the first two defaults to nothing. */
class TabletSalesActions(
    val onSearchQueryChange: (String) -> Unit,
    val onCategorySelect: (Category?) -> Unit,
    val onProductClick: (Product) -> Unit = {},
    val onCartItemClick: (CartItem) -> Unit = {},
    val onRemoveItem: (CartItem) -> Unit = {},
    val onGlobalDiscount: () -> Unit = {},
    val onPay: (List<InvoiceRequest.PaymentItem>) -> Unit = {},
    val onShowPaymentDialog: () -> Unit = {},
    val onBack: () -> Unit = {},
    val onSearchSubmit: (String) -> Unit = {},
    val onPriceListSelect: (PriceList) -> Unit = {},
    val onSendOrder: () -> Unit = {},
    val onNewSegment: () -> Unit = {},
    val onClearBuyer: () -> Unit = {},
    val onEditBuyer: () -> Unit = {},
    val onEmptyRestoredCart: () -> Unit = {},
    val onLogout: () -> Unit = {},
) {
    fun onSearch(query: String) = onSearchQueryChange(query)

    fun onSelectCategory(category: Category?) = onCategorySelect(category)
}
