package me.jalvavia.data.model.invoice

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Detailed invoice line item
 */
data class InvoiceLineItem(
    @SerializedName("id")
    val id: Int,

    @SerializedName("lineNumber")
    val lineNumber: Int,

    @SerializedName("productId")
    val productId: Int? = null,

    @SerializedName("name")
    val name: String,

    @SerializedName("code")
    val code: String?,

    @SerializedName("barcode")
    val barcode: String? = null,

    @SerializedName("quantity")
    val quantity: Double,

    @SerializedName("unitPriceBeforeVat")
    val unitPriceBeforeVat: Double,

    @SerializedName("unitPriceAfterVat")
    val unitPriceAfterVat: Double,

    @SerializedName("originalUnitPriceAfterVat")
    val originalUnitPriceAfterVat: Double? = null,

    @SerializedName("priceBeforeVat")
    val priceBeforeVat: Double,

    @SerializedName("vatAmount")
    val vatAmount: Double,

    @SerializedName("priceAfterVat")
    val priceAfterVat: Double,

    @SerializedName("vatRate")
    val vatRate: Double,

    @SerializedName("isVatExempt")
    val isVatExempt: Boolean = false,

    @SerializedName("discountPercent")
    val discountPercent: Double = 0.0,

    @SerializedName("note")
    val note: String? = null,

    @SerializedName("measureUnit")
    val measureUnit: MeasureUnitInfo?,

    @SerializedName("vatGroup")
    val vatGroup: VatGroupInfo?
) : Serializable
