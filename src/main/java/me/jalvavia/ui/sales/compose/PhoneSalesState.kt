package me.jalvavia.ui.sales.compose

import java.math.BigDecimal

import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.Contact
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.invoice.InvoiceListResponse
import me.jalvavia.data.model.sync.SyncVatGroup
import me.jalvavia.data.model.table.TableModeContext

/** UI state of the phone sales screen. */
internal class PhoneSalesState(val categories: List<Category>, val selectedCategory: Category?, val products: List<Product>, val cart: List<CartItem>, val searchQuery: String = "", val isCartExpanded: Boolean = false, val subtotal: BigDecimal = BigDecimal.ZERO, val total: BigDecimal = BigDecimal.ZERO, val fiscalTotal: BigDecimal = total, val globalDiscountPercent: Double = 0.0, val canDiscountTotal: Boolean = true, val isSubmitting: Boolean = false, val tableMode: TableModeContext? = null, val openOrders: List<InvoiceListResponse> = emptyList(), val openOrdersReadInFlight: Boolean = false, val pendingNewSegment: Boolean = false, val segmentsEnabled: Boolean = false, val certificateExpiry: InvoiceViewModel.CertificateExpiryState? = null, val canLogout: Boolean = false, val showStatusBanners: Boolean = true, val buyer: Contact? = null, val buyerProblem: String? = null, val loadingProducts: Boolean = false, val restoredCartAt: String? = null, val zeroVatGroups: List<SyncVatGroup> = emptyList())
