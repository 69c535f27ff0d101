/*
 * Holds the whole state of the article create/edit form: busy flags and errors, the raw field
 * values, the lookup lists and an `original` snapshot. Derived getters build a normalised `edits`
 * snapshot and compare it with `original` to detect changes. They also split price lists into the
 * default and the rest, and look up the VAT rate of the selected group.
 */
package me.jalvavia.ui.articles

import me.jalvavia.data.model.article.Category
import me.jalvavia.data.model.article.MeasureUnit
import me.jalvavia.data.model.article.PriceListResponse
import me.jalvavia.data.model.article.ProductType
import me.jalvavia.data.model.article.VatGroup

/**
 * A null `original` means a new article, so `isDirty` checks for any non-default input instead.
 * Prices that `parsePrice` rejects are dropped from `edits`. Trailing zeros are stripped, so if
 * the parsed value is 10.50 it is stored as "10.5" and matches an original of "10.5". `vatRate`
 * matches group ids by parsing them to Int and falls back to zero.
 */
data class ArticleFormUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isDeleting: Boolean = false,
    val saveSuccess: Boolean = false,
    val error: String? = null,
    val loadError: String? = null,
    val deleteError: String? = null,
    val name: String = "",
    val nameError: String? = null,
    val validationFailedAt: Long = 0L,
    val sku: String = "",
    val barcode: String = "",
    val selectedProductType: ProductType = ProductType.GOOD,
    val selectedVatGroupId: Int? = null,
    val vatGroupError: String? = null,
    val selectedMeasureUnitId: Int? = null,
    val selectedCategoryId: Int? = null,
    /** Số danh mục đọc được lúc load. */
    val originalCategoryCount: Int = 0,
    val isRentalArticle: Boolean = false,
    val prices: Map<Int, String> = emptyMap(),      // priceListId to price string
    /** Giá chưa VAT. */
    val priceWithoutVat: String = "",
    val priceError: String? = null,
    val categories: List<Category> = emptyList(),
    val vatGroups: List<VatGroup> = emptyList(),
    val measureUnits: List<MeasureUnit> = emptyList(),
    val priceLists: List<PriceListResponse> = emptyList(),
    val original: ArticleEdits? = null
) {
    /** Các trường đã trim, giá hợp lệ đã chuẩn hoá — dùng để so sánh thay đổi. */
    val edits: ArticleEdits
        get() = ArticleEdits(
            name = name.trim(),
            sku = sku.trim(),
            barcode = barcode.trim(),
            type = selectedProductType,
            vatGroupId = selectedVatGroupId,
            measureUnitId = selectedMeasureUnitId,
            categoryId = selectedCategoryId,
            prices = prices.mapNotNull { (id, raw) ->
                ArticleFormViewModel.parsePrice(raw)
                    ?.let { id to it.stripTrailingZeros().toPlainString() }
            }.toMap()
        )

    /** Đã thay đổi so với dữ liệu gốc (edit) hoặc đã nhập gì đó (new). */
    val isDirty: Boolean
        get() = original?.let { edits != it } ?: (
            edits.name.isNotEmpty() || edits.sku.isNotEmpty() ||
                edits.barcode.isNotEmpty() || edits.prices.isNotEmpty() ||
                edits.categoryId != null || edits.type != ProductType.GOOD
            )

    /**
     * This is the first list flagged `isDefault`, or null when no list carries the flag.
     */
    val defaultPriceList: PriceListResponse?
        get() = priceLists.find { it.isDefault }

    /**
     * With no default list, each id is compared against null, so every list with a non-null id
     * stays.
     */
    val otherPriceLists: List<PriceListResponse>
        get() = priceLists.filter { it.id != defaultPriceList?.id }

    /** % GTGT của nhóm VAT đang chọn. */
    val vatRate: java.math.BigDecimal
        get() = vatGroups.find { it.id.toIntOrNull() == selectedVatGroupId }?.percentageValue
            ?: java.math.BigDecimal.ZERO
}
