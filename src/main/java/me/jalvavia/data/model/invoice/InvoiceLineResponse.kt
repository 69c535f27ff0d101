/*
 * Holds one invoice line as Gson reads it from JSON, with each property bound to its key by
 * @SerializedName. It implements Serializable, so the object can go through Java serialization.
 */
package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.math.BigDecimal

/**
 * Quantity and every money amount are BigDecimal, so decimal values stay exact. Only id, name and
 * quantity are declared non-null. Only barcode and originalUnitPriceAfterVat default to null for
 * Kotlin callers.
 */
data class InvoiceLineResponse(
    @SerializedName("id") val id: Int,
    @SerializedName("lineNumber") val lineNumber: Int?,
    @SerializedName("name") val name: String,
    @SerializedName("code") val code: String?,
    @SerializedName("barcode") val barcode: String? = null,
    @SerializedName("quantity") val quantity: BigDecimal,
    @SerializedName("unitPriceBeforeVat") val unitPriceBeforeVat: BigDecimal?,
    @SerializedName("unitPriceAfterVat") val unitPriceAfterVat: BigDecimal?,
    @SerializedName("originalUnitPriceAfterVat") val originalUnitPriceAfterVat: BigDecimal? = null,
    @SerializedName("priceBeforeVat") val priceBeforeVat: BigDecimal?,
    @SerializedName("vatAmount") val vatAmount: BigDecimal?,
    @SerializedName("priceAfterVat") val priceAfterVat: BigDecimal?,
    @SerializedName("vatRate") val vatRate: BigDecimal?,
    @SerializedName("isVatExempt") val isVatExempt: Boolean?,
    @SerializedName("discountPercent") val discountPercent: BigDecimal?,
    @SerializedName("note") val note: String?,
    @SerializedName("measureUnit") val measureUnit: MeasureUnitSummary?,
    @SerializedName("vatGroup") val vatGroup: VatGroupSummary?,
) : Serializable
