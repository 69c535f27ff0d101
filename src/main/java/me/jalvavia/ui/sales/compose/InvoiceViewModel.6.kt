package me.jalvavia.ui.sales.compose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import me.jalvavia.data.local.PriceListSelectionStore
import me.jalvavia.data.local.SettingsManager
import me.jalvavia.data.model.CartItem
import me.jalvavia.data.model.PriceList
import me.jalvavia.data.model.Product
import me.jalvavia.data.model.article.Category
import me.jalvavia.data.sales.CartCalculator
import me.jalvavia.data.sales.ScaleLabel
import me.jalvavia.data.sales.ScaleLabelProblem
import me.jalvavia.data.sales.ScaleLabelStop
import me.jalvavia.data.sales.ScanStopMessage
import me.jalvavia.data.sales.cartMergeTarget
import me.jalvavia.data.sales.normalizeUnitCode
import me.jalvavia.data.sales.scaleLabelAddedMessage
import me.jalvavia.data.sales.scaleLabelNeededUnit
import me.jalvavia.data.sales.scaleLabelStopMessage
import me.jalvavia.data.sync.ScaleLabelLookup
import me.jalvavia.util.PosBusinessDay
import me.jalvavia.util.log.FileLogger

class InvoiceViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var settingsManager: SettingsManager
    private lateinit var priceListSelectionStore: PriceListSelectionStore

    // ── State ──────────────────────────────────────────────────────────────────
    private var defaultPriceList: PriceList? = null

    private val _selectedCategory = MutableStateFlow<Category?>(null)
    private val _selectedPriceList = MutableStateFlow<PriceList?>(null)
    private val _allProducts = MutableStateFlow<List<Product>>(emptyList())
    private val _cart = MutableStateFlow<List<CartItem>>(emptyList())
    private val _pendingNewSegment = MutableStateFlow(false)
    private val _globalDiscountPercent = MutableStateFlow(0.0)
    private val _isCartExpanded = MutableStateFlow(false)
    private val _barcodeScanFeedback = MutableStateFlow<BarcodeScanFeedback?>(null)

    private val _scanStop: MutableStateFlow<ScanStopMessage?> = MutableStateFlow(null)
    
    private val _isSubmitting = MutableStateFlow(false)

    // ── Scale labels ───────────────────────────────────────────────────────────

    // Rings a scale label into the cart; every refusal is logged and shown to the cashier.
    private fun scanScaleLabel(label: ScaleLabel) {
        val logBase = "kind=${label.kind} scaleCode=${label.scaleCode}"

        fun refuse(reason: String, detail: String = "") {
            FileLogger.w("InvoiceViewModel", "[Scanner] scale label refused $logBase reason=$reason$detail")
        }

        fun stop(cause: ScaleLabelStop, detail: String = "") {
            refuse(cause.reason, detail)
            _scanStop.value = scaleLabelStopMessage(cause)
        }

        // Labels without a code or quantity are refused at once, with no lookup.
        when (label.problem) {
            ScaleLabelProblem.NO_CODE -> stop(ScaleLabelStop.NoCode)
            ScaleLabelProblem.NO_QUANTITY -> stop(ScaleLabelStop.NoQuantity)
            else -> viewModelScope.launch {
                // The lookup runs inside a coroutine, so the catalog is read again after it
                // returns and may have been reloaded in between.
                val result = getScaleLabelLookup().resolve(label.scaleCode, _allProducts.value)
                val lookupNote = " lookup=${result.source}"
                val owner = when (result) {
                    is ScaleLabelLookup.Result.NotFound -> {
                        stop(ScaleLabelStop.NoArticle(label.scaleCode), lookupNote)
                        return@launch
                    }
                    is ScaleLabelLookup.Result.Found -> result.owner
                }
                // The article must be in the loaded (price-list) catalog to be rung.
                val product = _allProducts.value.firstOrNull { it.id == owner.id }
                // When the article isn't in the loaded catalog, the name from the lookup is still
                // used for the refusal messages.
                val name = product?.name ?: owner.name
                // The lookup's unit code wins over the catalog product's measure unit. The catalog
                // unit is only a fallback.
                val unitCode = normalizeUnitCode(owner.unitCode ?: product?.measureUnit?.code)
                // A null unit code skips this check and the line is rung anyway. This check runs
                // before the catalog check, so a wrong-unit article is reported as a unit mismatch
                // even when it isn't in the selected price list.
                if (unitCode != null && unitCode != scaleLabelNeededUnit(label.kind)) {
                    stop(
                        ScaleLabelStop.UnitMismatch(label.kind, name),
                        " productId=${owner.id} unitCode=$unitCode$lookupNote"
                    )
                    return@launch
                }
                if (product == null) {
                    refuse(
                        "NOT_IN_CJENOVNIK",
                        " productId=${owner.id} selectedId=${_selectedPriceList.value?.id}$lookupNote"
                    )
                    val priceListName = _selectedPriceList.value?.name
                    _barcodeScanFeedback.value = BarcodeScanFeedback(
                        if (priceListName != null) "$name nije u cjenovniku „$priceListName“"
                        else "$name nema cijenu u izabranom cjenovniku",
                        false
                    )
                    return@launch
                }
                // addLine returns false only when the cart is frozen by a running submission.
                if (!addLine(product, label.quantity.toDouble(), fromScaleLabel = true)) {
                    refuse("CART_FROZEN", " productId=${owner.id}$lookupNote")
                    _barcodeScanFeedback.value = BarcodeScanFeedback("Naplata u toku — sačekajte", false)
                    return@launch
                }
                FileLogger.i(
                    "InvoiceViewModel",
                    "[Scanner] scale label added $logBase productId=${owner.id} quantity=" +
                        "${label.quantity.toPlainString()} unitKnown=${unitCode != null}$lookupNote"
                )
                // Only reached with a catalog product, so the message uses the catalog name.
                _barcodeScanFeedback.value = BarcodeScanFeedback(scaleLabelAddedMessage(label, product.name), true)
            }
        }
    }

    // ── Cart ops ───────────────────────────────────────────────────────────────

    private fun cartFrozenBySubmission(action: String): Boolean {
        // Returns true so every caller stops before touching the cart. Each blocked action is
        // logged by name.
        if (_isSubmitting.value) {
            FileLogger.w(
                "InvoiceViewModel",
                "[guard] $action ignored — cart frozen while submission in progress"
            )
            return true
        }
        return false
    }

    /**
     * A manual tap always adds one unit and never counts as a scale-label line.
     */
    fun addToCart(product: Product): Boolean = addLine(product, quantity = 1.0, fromScaleLabel = false)

    private fun addLine(product: Product, quantity: Double, fromScaleLabel: Boolean): Boolean {
        // The sale is frozen while a submission is in flight: no line changes then.
        if (cartFrozenBySubmission("addToCart")) return false
        val list = _cart.value.toMutableList()
        val addAsSeparateLineItems = settingsManager.addAsSeparateLineItems_2
        val maxSegment = list.maxOfOrNull { it.segmentIndex } ?: 0
        // An empty cart always starts at segment 0, even with a new segment pending. For example,
        // with lines in segments 0 and 1 and a segment pending, the new line goes to segment 2.
        val targetSegment = when {
            list.isEmpty() -> 0
            _pendingNewSegment.value -> maxSegment + 1
            else -> maxSegment
        }
        // A line rung from a scale label doesn't absorb manual taps of the same article.
        val mergeTarget = cartMergeTarget(
            list, product.id, targetSegment, addAsSeparateLineItems, fromScaleLabel
        )
        // An index of -1 means there is no line to merge into, so a new line is opened.
        if (mergeTarget.index != -1) {
            val existing = list[mergeTarget.index]
            // Quantities add up, so a scale-label quantity such as 0.35 joins a matching line's
            // quantity.
            list[mergeTarget.index] = existing.copy(quantity = existing.quantity + quantity)
        } else {
            list.add(
                diplomatLine(CartItem(
                    segmentIndex = targetSegment,
                    product = product,
                    quantity = quantity,
                    fromScaleLabel = fromScaleLabel
                ))
            )
            if (mergeTarget.keptApartFromLabel) {
                FileLogger.i(
                    "InvoiceViewModel",
                    "[cart] article opened its own line — the cart's line of it was rung from a scale label (productId=${product.id})"
                )
            }
        }
        _cart.value = list
        // The pending flag is cleared after the line is placed, so only one line opens the new
        // segment.
        if (_pendingNewSegment.value) _pendingNewSegment.value = false
        persistCart()
        return true
    }

    // Lets the next added line open a new segment. Only meaningful when segments are enabled.
    fun startNewSegment() {
        if (!settingsManager.segmentsEnabled_2) return
        // An empty cart needs no new segment, because its first line always goes to segment 0.
        if (_cart.value.isEmpty()) return
        if (_pendingNewSegment.value) return
        _pendingNewSegment.value = true
    }

    fun updateCartItemQuantity(cartItem: CartItem, quantity: Double) {
        if (cartFrozenBySubmission("updateCartItemQuantity")) return
        val list = _cart.value.toMutableList()
        val index = list.indexOfFirst { it.id == cartItem.id }
        if (index != -1) {
            // A zero or negative quantity removes the line instead of storing it. The stored line
            // is replaced by a copy of the passed item, not of the list entry.
            if (quantity <= 0) list.removeAt(index) else list[index] = cartItem.copy(quantity = quantity)
            _cart.value = list
            collapseCartIfEmpty()
            persistCart()
        }
    }

    fun updateCartItemDiscount(cartItem: CartItem, discountPercent: BigDecimal) {
        if (cartFrozenBySubmission("updateCartItemDiscount")) return
        val list = _cart.value.toMutableList()
        val index = list.indexOfFirst { it.id == cartItem.id }
        if (index != -1) {
            list[index] = cartItem.copy(discountPercent = discountPercent)
            _cart.value = list
            persistCart()
        }
    }

    /**
     * Notes have no submission guard, so they can change while a submission is in flight.
     */
    fun updateCartItemNote(cartItem: CartItem, note: String) {
        val list = _cart.value.toMutableList()
        val index = list.indexOfFirst { it.id == cartItem.id }
        if (index != -1) {
            list[index] = cartItem.copy(customNote = note)
            _cart.value = list
            persistCart()
        }
    }

    fun updateCartItemPrice(cartItem: CartItem, newPrice: BigDecimal) {
        if (cartFrozenBySubmission("updateCartItemPrice")) return
        val list = _cart.value.toMutableList()
        val index = list.indexOfFirst { it.id == cartItem.id }
        if (index != -1) {
            list[index] = cartItem.copy(
                customPrice = newPrice,
                isPriceModified = newPrice.compareTo(BigDecimal(cartItem.product.price)) != 0
            )
            _cart.value = list
            persistCart()
        }
    }

    fun removeFromCart(cartItem: CartItem) {
        if (cartFrozenBySubmission("removeFromCart")) return
        // Removing an id that isn't in the cart leaves the list unchanged but still persists it.
        _cart.value = _cart.value.filter { it.id != cartItem.id }
        collapseCartIfEmpty()
        persistCart()
    }

    /** Apply discount to item — single source of truth is updateCartItemDiscount. */
    fun applyItemDiscount(cartItem: CartItem, discountPercent: BigDecimal) {
        updateCartItemDiscount(cartItem, discountPercent)
    }

    fun applyGlobalDiscount(discountPercent: BigDecimal) {
        if (cartFrozenBySubmission("applyGlobalDiscount")) return
        // The percentage is kept as a Double. CartCalculator receives that Double.
        _globalDiscountPercent.value = discountPercent.toDouble()
        // The global discount replaces all per-item discounts
        val list = _cart.value.toMutableList()
        for (i in list.indices) {
            // Existing per-item discounts are reset to zero. Discounts set on items afterwards
            // still apply.
            list[i] = list[i].copy(discountPercent = BigDecimal.ZERO)
        }
        _cart.value = list
        persistCart()
    }

    // ── Calculations ──────────────────────────────────────────────────────────
    // Totals come from CartCalculator in the data layer.

    fun calculateSubtotal(): BigDecimal = CartCalculator.subtotal(_cart.value)
    fun calculateGlobalDiscount(): BigDecimal = CartCalculator.globalDiscount(_cart.value, _globalDiscountPercent.value)
    fun calculateTotal(): BigDecimal = CartCalculator.total(_cart.value, _globalDiscountPercent.value)
    fun calculateFiscalTotal(): BigDecimal = CartCalculator.fiscalTotal(_cart.value, _globalDiscountPercent.value)

    // ── UI toggles ────────────────────────────────────────────────────────────

    fun toggleCart() {
        _isCartExpanded.value = !_isCartExpanded.value
    }

    fun collapseCart() {
        _isCartExpanded.value = false
    }

    /**
     * An emptied cart must not strand the UI in its expanded state.
     */
    private fun collapseCartIfEmpty() {
        if (_cart.value.isEmpty()) _isCartExpanded.value = false
    }

    // ── Price list ────────────────────────────────────────────────────────────

    /**
     * When the selected price list has its return-to-default flag set, switches back
     * to the default price list after a sale. Returns false (and does nothing) when the
     * flag is off, the default list isn't known, or it is already selected.
     */
    private fun resetToDefaultAfterSaleIfFlagged(path: String): Boolean {
        val current = _selectedPriceList.value ?: return false
        if (!current.returnToDefaultPriceListAfterSale) return false
        val default = defaultPriceList ?: return false
        if (default.id == current.id) return false

        FileLogger.i(
            "InvoiceViewModel",
            "[PriceList] reset after sale (flag ON): path=$path fromId=${current.id} toId=${default.id}"
        )
        // The choice is saved under the business-day key before the state changes. The selection
        // store then holds the default list for the current day.
        priceListSelectionStore.save(priceListScopeKey(), default.id, PosBusinessDay.key())
        _selectedPriceList.value = default
        // The category filter is cleared so it doesn't carry over into the reloaded product list.
        _selectedCategory.value = null
        // The reload is silent because this switch follows a sale rather than a cashier action.
        loadProducts(silent = true)
        return true
    }
}
