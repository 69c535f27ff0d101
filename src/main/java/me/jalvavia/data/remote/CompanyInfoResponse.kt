/*
 * Models the company record returned when the company is updated, with each property bound to its
 * JSON key through Gson's SerializedName annotation.
 */
package me.jalvavia.data.remote

import com.google.gson.annotations.SerializedName
import me.jalvavia.data.model.company.AddressResponse

/**
 * Only id and name are declared non-null, so consumers must allow for absent values in every other
 * field, including flags such as taxEnabled, trackInventory and allowNegativeStock and the invoice
 * email templates.
 */
data class CompanyInfoResponse(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("schemaName")
    val schemaName: String?,
    @SerializedName("taxNumber")
    val taxNumber: String?,
    @SerializedName("vatNumber")
    val vatNumber: String? = null,
    @SerializedName("email")
    val email: String?,
    @SerializedName("phoneNumber")
    val phoneNumber: String?,
    @SerializedName("taxEnabled")
    val taxEnabled: Boolean?,
    @SerializedName("trackInventory")
    val trackInventory: Boolean?,
    @SerializedName("allowNegativeStock")
    val allowNegativeStock: Boolean?,
    @SerializedName("invoiceLogoAssetId")
    val invoiceLogoAssetId: Int?,
    @SerializedName("compactInvoiceHeader")
    val compactInvoiceHeader: String?,
    @SerializedName("compactInvoiceNote")
    val compactInvoiceNote: String?,
    @SerializedName("address")
    val address: AddressResponse?,
    @SerializedName("invoiceEmailSubjectTemplate")
    val invoiceEmailSubjectTemplate: String? = null,
    @SerializedName("invoiceEmailBodyTemplate")
    val invoiceEmailBodyTemplate: String? = null,
    @SerializedName("bookkeepingEmail")
    val bookkeepingEmail: String? = null
)
