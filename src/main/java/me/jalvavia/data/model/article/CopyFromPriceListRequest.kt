/*
 * Holds the JSON body Gson writes for a price copy request: which products to target, how to
 * adjust prices, and whether existing entries get overwritten.
 */
package me.jalvavia.data.model.article

import com.google.gson.annotations.SerializedName
import java.math.BigDecimal

/**
 * Only productFilter, priceAdjustment and overwriteExisting must be given; the id lists and
 * adjustment fields default to null, which Gson leaves out unless it is set to serialize nulls.
 */
data class CopyFromPriceListRequest(
    @SerializedName("productFilter") val productFilter: ProductFilter,
    @SerializedName("categoryIds") val categoryIds: List<Int>? = null,
    @SerializedName("productIds") val productIds: List<Int>? = null,
    @SerializedName("priceAdjustment") val priceAdjustment: PriceAdjustment,
    @SerializedName("adjustmentType") val adjustmentType: String? = null,
    @SerializedName("adjustmentValue") val adjustmentValue: BigDecimal? = null,
    @SerializedName("adjustmentUnit") val adjustmentUnit: PriceUnit? = null,
    @SerializedName("overwriteExisting") val overwriteExisting: Boolean,
)
