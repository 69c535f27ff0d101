/*
 * Backs the add and edit article form with a single ArticleFormUiState flow that every public
 * method replaces with a modified copy. On creation one coroutine loads categories, VAT groups,
 * measure units and price lists in turn. In edit mode a second coroutine loads the product at the
 * same time. Prices are held as comma-decimal text keyed by price list id, and the default list's
 * VAT-inclusive price and priceWithoutVat are kept in step by updatePriceWithoutVat and
 * recomputeWithoutVat. save validates synchronously, then sends either an update or a create
 * request, while delete removes the product.
 */
package me.jalvavia.ui.articles

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.jalvavia.JalvaViaApplication
import me.jalvavia.data.model.article.CreateProductRequest
import me.jalvavia.data.model.article.ProductPriceRequest
import me.jalvavia.data.model.article.ProductType
import me.jalvavia.data.model.article.UpdateProductRequest
import me.jalvavia.util.ApiErrorHelper
import me.jalvavia.util.NetworkErrorHandler

/**
 * ViewModel for the unified article screen (add and edit).
 *
 * Loads reference data (categories, VAT groups, measure units, price lists),
 * the article itself when editing, and saves via create or update.
 */
class ArticleFormViewModel(
    application: Application,
    private val productId: Int? = null
) : AndroidViewModel(application) {

    private val articlesService = JalvaViaApplication.getInstance().apiClient.articlesService

    private val _uiState = MutableStateFlow(ArticleFormUiState())
    val uiState: StateFlow<ArticleFormUiState> = _uiState.asStateFlow()

    /**
     * A productId of zero or below counts as create mode, just like null.
     */
    val isEditMode: Boolean = productId != null && productId > 0

    init {
        loadReferenceData()
        // The null check lets the compiler smart-cast productId to Int. The product load runs
        // concurrently with the reference load, so either may finish first.
        if (isEditMode && productId != null) {
            loadProduct(productId)
        }
    }

    private fun loadReferenceData() {
        viewModelScope.launch {
            // All four requests share one try, so an exception in one skips the requests after it.
            // A non-successful response only leaves that list unchanged.
            try {
                run {
                    // Only a single page of active categories is requested. The blocking Retrofit
                    // call runs on the IO dispatcher, and the state is written back on the
                    // coroutine's own dispatcher.
                    val categoriesResponse = withContext(Dispatchers.IO) { articlesService.getCategories(perPage = 100, isActive = true).execute() }
                    if (categoriesResponse.isSuccessful) {
                        _uiState.value = _uiState.value.copy(
                            categories = categoriesResponse.body()?.data?.data ?: emptyList()
                        )
                    }
                }

                run {
                    val vatResponse = withContext(Dispatchers.IO) { articlesService.getVatGroups().execute() }
                    if (vatResponse.isSuccessful) {
                        val vatGroups = vatResponse.body()?.data ?: emptyList()
                        // Default new articles to the first VAT group.
                        val defaultVatId = if (isEditMode) {
                            // In edit mode the product's own VAT group is kept, even while it is
                            // still null because loadProduct has not finished.
                            _uiState.value.selectedVatGroupId
                        } else {
                            // A group already chosen wins. Otherwise the first group's id is
                            // parsed to Int, so a non-numeric id leaves no default selected.
                            _uiState.value.selectedVatGroupId
                                ?: vatGroups.firstOrNull()?.id?.toIntOrNull()
                        }
                        _uiState.value = _uiState.value.copy(
                            vatGroups = vatGroups,
                            selectedVatGroupId = defaultVatId
                        )
                        // The VAT rate may have changed, so re-derive the price without VAT.
                        recomputeWithoutVat()
                    }
                }

                run {
                    val unitsResponse = withContext(Dispatchers.IO) { articlesService.getMeasureUnits().execute() }
                    if (unitsResponse.isSuccessful) {
                        val units = unitsResponse.body()?.data ?: emptyList()
                        // Default new articles to "kom", else to the first unit
                        val defaultUnitId = if (isEditMode) {
                            // As with VAT, edit mode keeps whatever unit loadProduct set.
                            _uiState.value.selectedMeasureUnitId
                        } else {
                            _uiState.value.selectedMeasureUnitId
                                ?: units.find { it.code == "kom" }?.id
                                ?: units.firstOrNull()?.id
                        }
                        _uiState.value = _uiState.value.copy(
                            measureUnits = units,
                            selectedMeasureUnitId = defaultUnitId
                        )
                    }
                }

                run {
                    // Only one page of up to 50 active price lists is fetched, and save builds its
                    // price entries from exactly these lists.
                    val priceListsResponse = withContext(Dispatchers.IO) { articlesService.getPriceLists(perPage = 50, isActive = true).execute() }
                    if (priceListsResponse.isSuccessful) {
                        val priceLists = priceListsResponse.body()?.data?.data ?: emptyList()
                        _uiState.value = _uiState.value.copy(priceLists = priceLists)
                        // The price lists decide the default list, so re-derive the price without VAT.
                        recomputeWithoutVat()
                    }
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "loadReferenceData")
                val apiError = NetworkErrorHandler.parseException(e)
                // Reference-data failures go to error, not loadError, so retryLoad's empty-list
                // check decides whether they are retried.
                _uiState.value = _uiState.value.copy(error = apiError.userMessage)
            }
        }
    }

    /**
     * Clears the load errors and reloads the article, plus the reference data
     * if any of it is missing. Edit mode only.
     */
    fun retryLoad() {
        // A new article has no product to load, so there is nothing to reload.
        val id = productId?.takeIf { isEditMode } ?: return
        // Both messages are cleared before anything reloads, so a stale message doesn't linger
        // while the requests run.
        _uiState.value = _uiState.value.copy(error = null, loadError = null)
        val state = _uiState.value
        // Categories are not checked here, so a missing category list alone does not trigger a
        // reload.
        if (state.vatGroups.isEmpty() || state.priceLists.isEmpty() ||
            state.measureUnits.isEmpty()
        ) {
            loadReferenceData()
        }
        loadProduct(id)
    }

    private fun loadProduct(id: Int) {
        viewModelScope.launch {
            // loadError is cleared so the screen shows loading instead of the previous failure.
            _uiState.value = _uiState.value.copy(isLoading = true, loadError = null)

            try {
                val response = withContext(Dispatchers.IO) {
                    articlesService.getProduct(id).execute()
                }

                if (response.isSuccessful && response.body()?.data != null) {
                    val product = response.body()?.data ?: return@launch
                    val productCategoryIds = product.categories?.map { it.id } ?: emptyList()
                    // Only the first category is selected, and originalCategoryCount keeps how many the
                    // product had. Save sends at most the selected one.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        name = product.name,
                        sku = product.sku ?: "",
                        barcode = product.barcode ?: "",
                        selectedProductType = product.type,
                        selectedVatGroupId = product.vatGroupId,
                        selectedMeasureUnitId = product.measureUnitId,
                        selectedCategoryId = productCategoryIds.firstOrNull(),
                        originalCategoryCount = productCategoryIds.size,
                        isRentalArticle = product.isRentalArticle,
                        prices = product.productPrices?.associate {
                            // Server prices use a dot, so for example 12.50 is stored as "12,50".
                            // If a price list appears twice, the last entry wins.
                            it.priceListId to displayPrice(it.price)
                        } ?: emptyMap()
                    )
                    // Derive the price without VAT from the loaded prices.
                    recomputeWithoutVat()
                    // Keeps the edit counter as it was after loading.
                    _uiState.value = _uiState.value.copy(original = _uiState.value.edits)
                } else {
                    // A non-successful response, or a successful one with no data, ends here and
                    // stops the loading indicator.
                    val apiError = ApiErrorHelper.reportHttpError(
                        response, "loadProduct", "Proizvod nije pronađen"
                    )
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        loadError = apiError
                    )
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "loadProduct")
                val apiError = NetworkErrorHandler.parseException(e)
                _uiState.value = _uiState.value.copy(isLoading = false, loadError = apiError.userMessage)
            }
        }
    }

    /**
     * Typing a name clears its validation message, while sku and barcode have no validation of
     * their own.
     */
    fun updateName(value: String) { _uiState.value = _uiState.value.copy(name = value, nameError = null) }
    fun updateSku(value: String) { _uiState.value = _uiState.value.copy(sku = value) }
    fun updateBarcode(value: String) { _uiState.value = _uiState.value.copy(barcode = value) }
    fun updateProductType(type: ProductType) { _uiState.value = _uiState.value.copy(selectedProductType = type) }

    fun updateVatGroup(vatGroupId: Int) {
        _uiState.value = _uiState.value.copy(selectedVatGroupId = vatGroupId, vatGroupError = null)
        // The VAT-inclusive price stays fixed and the price without VAT is derived again, so
        // switching from 25% to 10% turns 125,00 into 113,64.
        recomputeWithoutVat()
    }

    fun updateMeasureUnit(measureUnitId: Int) { _uiState.value = _uiState.value.copy(selectedMeasureUnitId = measureUnitId) }
    fun selectCategory(categoryId: Int?) { _uiState.value = _uiState.value.copy(selectedCategoryId = categoryId) }

    fun updatePrice(priceListId: Int, price: String) {
        val limited = limitPrice(price)
        val updated = _uiState.value.prices.toMutableMap()
        // A blank field removes the entry, so save sees the price as missing rather than as an
        // empty string.
        if (limited.isBlank()) updated.remove(priceListId) else updated[priceListId] = limited
        _uiState.value = _uiState.value.copy(prices = updated, priceError = null)
        // Only the default price list feeds the price without VAT.
        val defaultList = _uiState.value.defaultPriceList
        // Prices typed into other lists leave priceWithoutVat untouched.
        if (defaultList != null && priceListId == defaultList.id) recomputeWithoutVat()
    }

    /**
     * Edits price "bez PDV-a" and writes the VAT-inclusive result into the default
     * price list.
     */
    fun updatePriceWithoutVat(value: String) {
        val limited = limitPrice(value)
        val state = _uiState.value
        val defaultList = state.defaultPriceList
        // With vatRate 25, the text "100" becomes 100 × 1.25 = 125.00, stored as "125,00". Text
        // that doesn't parse, such as ",", removes the default list's price.
        val withoutVat = parsePrice(limited)
        val withVat = withoutVat
            ?.multiply(BigDecimal.ONE.add(state.vatRate.movePointLeft(2)))
            ?.setScale(2, RoundingMode.HALF_UP)

        val updated = state.prices.toMutableMap()
        // Without a default list only the typed text is kept, and no price is written.
        if (defaultList != null) {
            if (withVat == null) updated.remove(defaultList.id)
            else updated[defaultList.id] = displayPrice(withVat.toPlainString())
        }

        // This copies the snapshot taken above, so the typed text, the prices and the cleared
        // priceError land in one update.
        _uiState.value = state.copy(
            priceWithoutVat = limited,
            prices = updated,
            priceError = null
        )
    }

    /**
     * Re-derives "bez PDV-a" from the default price list and the current
     * VAT rate.
     */
    private fun recomputeWithoutVat() {
        val state = _uiState.value
        // Without a default list priceWithoutVat keeps its last value.
        val defaultList = state.defaultPriceList ?: return
        val withVatRaw = state.prices[defaultList.id]
        val withVat = parsePrice(withVatRaw ?: "")
        // This is the inverse of updatePriceWithoutVat: 125,00 at 25% gives 100.00. A missing or
        // unparseable price clears the field through orEmpty.
        val withoutVat = withVat?.divide(
            BigDecimal.ONE.add(state.vatRate.movePointLeft(2)),
            2, RoundingMode.HALF_UP
        )
        _uiState.value = state.copy(
            priceWithoutVat = withoutVat?.let { displayPrice(it.toPlainString()) }.orEmpty()
        )
    }

/**
     * Validates and saves — creates a new product or updates an existing one.
     *
     * @param onSuccess Callback after the product has been saved.
     */
    fun save(onSuccess: () -> Unit) {
        val state = _uiState.value

        val nameError = if (state.name.isBlank()) "Unesite ime artikla" else null
        val vatError = if (state.selectedVatGroupId == null) "Izaberite PDV stopu" else null

        val defaultList = state.defaultPriceList
        // This stays null when there is no default list, and the price check then passes.
        val defaultPriceValue = defaultList?.let { parsePrice(state.prices[it.id] ?: "") }
        // Rental articles need no price; otherwise the default price list must hold a positive price.
        val priceListError = when {
            state.isRentalArticle -> null
            // Zero, a negative value or an unparseable default price blocks the save. Prices in
            // other lists are not checked.
            defaultList != null && (defaultPriceValue == null || defaultPriceValue.signum() <= 0) ->
                "Unesite cijenu veću od 0"
            else -> null
        }
        // When any check fails, no request is sent and the state gets all three messages at once.
        if (nameError != null || vatError != null || priceListError != null) {
            _uiState.value = state.copy(
                nameError = nameError,
                vatGroupError = vatError,
                priceError = priceListError,
                // A fresh timestamp marks each rejected save attempt.
                validationFailedAt = System.nanoTime()
            )
            return
        }

        // The request is built from state, the snapshot validated above, so edits made while the
        // save is running are not sent.
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, error = null)

            try {
                if (isEditMode && productId != null) {
                    // Every price list is sent, even one whose price doesn't parse.
                    val productPrices = if (state.isRentalArticle) {
                        // Rental articles send no prices.
                        null
                    } else state.priceLists.map { priceList ->
                        val priceStr = state.prices[priceList.id] ?: ""
                        // An unparseable price is sent as a null price for that list.
                        ProductPriceRequest(priceListId = priceList.id, price = parsePrice(priceStr))
                    }

                    // Unlike create, blank sku and barcode are sent as empty strings, and an
                    // unselected category becomes an empty list rather than null.
                    val request = UpdateProductRequest(
                        name = state.name.trim(),
                        type = state.selectedProductType,
                        sku = state.sku.trim(),
                        barcode = state.barcode.trim(),
                        vatGroupId = state.selectedVatGroupId,
                        measureUnitId = state.selectedMeasureUnitId,
                        categoryIds = listOfNotNull(state.selectedCategoryId),
                        productPrices = productPrices
                    )

                    val response = withContext(Dispatchers.IO) {
                        articlesService.updateProduct(productId, request).execute()
                    }

                    if (response.isSuccessful) {
                        _uiState.value = _uiState.value.copy(isSaving = false, saveSuccess = true)
                        // onSuccess runs only after saveSuccess is set, and never on a failed response
                        // or an exception.
                        onSuccess()
                    } else {
                        val apiError = ApiErrorHelper.reportHttpError(
                            response, "updateProduct", "Greška pri ažuriranju proizvoda"
                        )
                        _uiState.value = _uiState.value.copy(isSaving = false, error = apiError)
                    }
                } else {
                    // Create drops unparseable prices and sends null when none remain.
                    val productPrices = state.priceLists.mapNotNull { priceList ->
                        val priceStr = state.prices[priceList.id] ?: ""
                        parsePrice(priceStr)?.let { ProductPriceRequest(priceList.id, it) }
                    }

                    val request = CreateProductRequest(
                        name = state.name.trim(),
                        type = state.selectedProductType,
                        sku = state.sku.trim().ifEmpty { null },
                        barcode = state.barcode.trim().ifEmpty { null },
                        isRentalArticle = false,
                        vatGroupId = state.selectedVatGroupId!!,
                        measureUnitId = state.selectedMeasureUnitId,
                        categoryIds = listOfNotNull(state.selectedCategoryId).ifEmpty { null },
                        priceListPrices = productPrices.ifEmpty { null }
                    )

                    val response = withContext(Dispatchers.IO) {
                        articlesService.createProduct(request).execute()
                    }

                    if (response.isSuccessful) {
                        _uiState.value = _uiState.value.copy(isSaving = false, saveSuccess = true)
                        // As in the update branch, onSuccess runs only after saveSuccess is set.
                        onSuccess()
                    } else {
                        val apiError = ApiErrorHelper.reportHttpError(
                            response, "createProduct", "Greška pri kreiranju proizvoda"
                        )
                        // Failures go to error, which clearError resets.
                        _uiState.value = _uiState.value.copy(isSaving = false, error = apiError)
                    }
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "saveProduct")
                val apiError = NetworkErrorHandler.parseException(e)
                _uiState.value = _uiState.value.copy(isSaving = false, error = apiError.userMessage)
            }
        }
    }

    /**
     * Deletes the current product. Edit mode only.
     *
     * @param onDeleted Callback after a successful delete so the screen can close itself.
     */
    fun delete(onDeleted: () -> Unit) {
        // A null productId makes the call do nothing.
        val id = productId ?: return

        viewModelScope.launch {
            // Both error and deleteError are cleared so only this attempt's outcome is shown.
            _uiState.value = _uiState.value.copy(isDeleting = true, error = null, deleteError = null)

            try {
                val response = withContext(Dispatchers.IO) {
                    articlesService.deleteProduct(id).execute()
                }

                if (response.isSuccessful) {
                    _uiState.value = _uiState.value.copy(isDeleting = false)
                    // isDeleting is reset before the callback, so the screen sees a finished state
                    // if it closes.
                    onDeleted()
                } else {
                    val apiError = ApiErrorHelper.reportHttpError(
                        response, "deleteProduct", "Greška pri brisanju proizvoda"
                    )
                    // Delete failures go to deleteError, kept apart from save errors and cleared
                    // by clearDeleteError.
                    _uiState.value = _uiState.value.copy(isDeleting = false, deleteError = apiError)
                }
            } catch (e: Exception) {
                ApiErrorHelper.reportException(e, "deleteProduct")
                val apiError = NetworkErrorHandler.parseException(e)
                _uiState.value = _uiState.value.copy(isDeleting = false, deleteError = apiError.userMessage)
            }
        }
    }

    fun clearDeleteError() { _uiState.value = _uiState.value.copy(deleteError = null) }
    fun clearError() { _uiState.value = _uiState.value.copy(error = null) }

    companion object {
        /**
         * Reduces what may be typed in a price field to digits with at most one comma
         * and two decimals; dots are taken as commas, so "1,234,00" becomes "1,23".
         *
         * @param raw Text as typed
         * @return the same number with one comma at most
         */
        fun limitPrice(raw: String): String {
            // For example "12.5x" becomes "12,5". There is no limit on integer digits, and a minus
            // sign is removed.
            val digits = raw.replace('.', ',').filter { it.isDigit() || it == ',' }
            val comma = digits.indexOf(',')
            if (comma < 0) return digits
            val whole = digits.substring(0, comma)
            // Any further commas are dropped from the fraction before it is cut to two digits.
            val fraction = digits.substring(comma + 1).replace(",", "")
            return whole + "," + fraction.take(2)
        }

        /** Parses a price typed with a comma as the decimal separator (5,50 -> 5.50). */
        fun parsePrice(raw: String): BigDecimal? =
            raw.trim().replace(',', '.').takeIf { it.isNotEmpty() }?.toBigDecimalOrNull()

        /** Shows the server's 5.50 as the 5,50 the user types. */
        fun displayPrice(raw: String): String = raw.trim().replace('.', ',')
    }
}
