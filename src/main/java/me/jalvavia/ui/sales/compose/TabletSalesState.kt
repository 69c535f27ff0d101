/*
 * Gathers what the tablet sales screen reads into one value of vals: the catalog and selected
 * category, the cart with its BigDecimal subtotal, discount and total, the buyer, price lists,
 * status flags, and table-mode context with open orders.
 */
package me.jalvavia.ui.sales.compose

import java.math.BigDecimal

import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.PriceList
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.data.model.table.TableModeContext

/**
 * A plain class rather than a data class, so Kotlin generates no copy or field-by-field equals,
 * and two states holding equal values still compare unequal. The money fields default to zero, and
 * nothing here derives them from the cart.
 */
class TabletSalesState(
    val companyName: String,
    val categories: List<Category>,
    val selectedCategory: Category?,
    val products: List<Product>,
    val cart: List<CartItem>,
    val searchQuery: String = "",
    val subtotal: BigDecimal = BigDecimal.ZERO,
    val discount: BigDecimal = BigDecimal.ZERO,
    val total: BigDecimal = BigDecimal.ZERO,
    val canDiscountTotal: Boolean = true,
    val uiState: InvoiceUiState = InvoiceUiState.Success,
    val priceLists: List<PriceList> = emptyList(),
    val selectedPriceList: PriceList? = null,
    val certificateExpiry: InvoiceViewModel.CertificateExpiryState? = null,
    val canLogout: Boolean = false,
    val buyer: Contact? = null,
    val buyerProblem: String? = null,
    val showStatusBanners: Boolean = true,
    val restoredCartAt: String? = null,
    val isSubmitting: Boolean = false,
    val zeroVatGroups: List<SyncVatGroup> = emptyList(),
    val tableMode: TableModeContext? = null,
    val openOrders: List<InvoiceListResponse> = emptyList(),
    val openOrdersReadInFlight: Boolean = false,
    val pendingNewSegment: Boolean = false,
    val segmentsEnabled: Boolean = false,
)
